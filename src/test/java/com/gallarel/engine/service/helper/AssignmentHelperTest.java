/*
 * Starts two expression-test processes through ExprProcesses and compares the set of users holding
 * the first tasks. The first test names the users directly in a variable. The second writes a
 * department and its members straight into the organisation tables and passes only the department
 * id in a variable. performers turns the task list into a sorted set, so order and duplicates do
 * not affect the comparison.
 */
package com.gallarel.engine.service.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.proxy.SpringAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** The performers of an activity come from a process variable or from the organisation. */
class AssignmentHelperTest {

    @Test
    void performersFromAVariable() throws Exception {
        MFExecutionService service = ExprProcesses.logon();
        // The variable holds two user ids separated by a semicolon, and the test expects one task
        // for each of them.
        String piid = ExprProcesses.start(service, "ExprAssignVar",
                Collections.<String, Object>singletonMap("approver", "expr_a1;expr_a2"));
        assertEquals(new TreeSet<String>(Arrays.asList("expr_a1", "expr_a2")), performers(service, piid));
    }

    @Test
    void performersFromTheDepartmentAVariableNames() throws Exception {
        MFExecutionService service = ExprProcesses.logon();
        // Adds department expr_org under d001, two users that belong to d001, and membership rows
        // that link each user to expr_org as their main job.
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection();
                PreparedStatement dep = conn.prepareStatement("INSERT INTO MF_ORG_DEP (DEP_ID, DEP_NAME, DEP_INDEX, PARENT_ID) VALUES (?, ?, 1, 'd001')");
                PreparedStatement user = conn.prepareStatement("INSERT INTO MF_ORG_USER (USER_ID, LOGON_NAME, USER_NAME, ORG_ID, IS_ABSENT) VALUES (?, ?, ?, 'd001', 0)");
                PreparedStatement member = conn.prepareStatement("INSERT INTO MF_USER_HAS_DEP (USER_ID, DEP_ID, USER_ORDER, IS_MAIN_JOB) VALUES (?, 'expr_org', 1, 1)")) {
            dep.setString(1, "expr_org");
            dep.setString(2, "expr_org");
            dep.executeUpdate();
            for (String id : new String[] { "expr_o1", "expr_o2" }) {
                // Fills USER_ID, LOGON_NAME and USER_NAME with the same id before the row is
                // inserted.
                for (int i = 1; i <= 3; i++) {
                    user.setString(i, id);
                }
                user.executeUpdate();
                member.setString(1, id);
                member.executeUpdate();
            }
        }
        // The dep variable carries only the department id; the test expects the engine to resolve
        // its members as performers.
        String piid = ExprProcesses.start(service, "ExprAssignOrg", Collections.<String, Object>singletonMap("dep", "expr_org"));
        assertEquals(new TreeSet<String>(Arrays.asList("expr_o1", "expr_o2")), performers(service, piid));
    }

    private static Set<String> performers(MFExecutionService service, String piid) {
        Set<String> users = new TreeSet<String>();
        // The list is raw, so each element is cast to Task, and only its user id is kept.
        for (Iterator it = service.getTasksByProcessInsId(piid).iterator(); it.hasNext();) {
            users.add(((Task) it.next()).getUserId());
        }
        return users;
    }
}
