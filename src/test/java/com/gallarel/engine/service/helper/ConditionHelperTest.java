/*
 * Drives the route of running instances through three kinds of condition. A transition expression
 * is tested on ExprRoute. A rule is tested on ExprRule after its items are written straight into
 * WF_TMPL_RULE_ITEM. A condition naming an unknown identifier is tested on ExprUnknown. The last
 * test calls ConditionHelper.evaluateCondition directly, with form values supplied through a
 * request set on SessionContextHelper and cleared afterwards. Apart from that test, each test
 * starts instances through ExprProcesses and compares the activity names of the open tasks.
 */
package com.gallarel.engine.service.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionService;
import com.gallarel.engine.core.expr.bsh.MatrixBeanShellExpressionRunnerTest;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.extention.SessionContextHelper;
import com.gallarel.form.designer.action.ActionConstants;
import com.gallarel.form.model.form.FormModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** Conditions (JEXL expressions and Jython rules) decide the route of a running instance. */
class ConditionHelperTest {

    @Test
    void transitionConditionChoosesTheRoute() throws Exception {
        MFExecutionService service = ExprProcesses.logon();
        // An amount of 150 is expected to take the "high" route and 50 the "low" route, each
        // leaving exactly one task.
        String high = ExprProcesses.start(service, "ExprRoute", Collections.<String, Object>singletonMap("amount", 150));
        assertEquals(Collections.singletonList("high"), ExprProcesses.taskActivities(service, high));
        String low = ExprProcesses.start(service, "ExprRoute", Collections.<String, Object>singletonMap("amount", 50));
        assertEquals(Collections.singletonList("low"), ExprProcesses.taskActivities(service, low));
    }

    @Test
    void ruleEvaluatesInJythonOnTheVariables() throws Exception {
        MFExecutionService service = ExprProcesses.logon();
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection();
                PreparedStatement st = conn.prepareStatement("INSERT INTO WF_TMPL_RULE_ITEM"
                        + " (M_ITEM_ID, M_LOGIC_TYPE, M_CONDITION, M_RESULT, M_INDEX, M_RULE_ID) VALUES (?, ?, ?, ?, ?, 'exprRule')")) {
            // Each row gives ITEM_ID, LOGIC_TYPE, CONDITION, RESULT and INDEX. The first row is
            // the two-part condition with logic type 1 and result 1; the second has an empty
            // condition, logic type 2 and result 0.
            Object[][] items = { { "exprIf", 1, "amount > 100 [并且] amount < 1000", 1, 1 }, { "exprElse", 2, "", 0, 2 } };
            for (Object[] item : items) {
                for (int i = 0; i < item.length; i++) {
                    // JDBC parameters count from 1, so array slot i goes to parameter i + 1.
                    st.setObject(i + 1, item[i]);
                }
                st.executeUpdate();
            }
        }
        String high = ExprProcesses.start(service, "ExprRule", Collections.<String, Object>singletonMap("amount", 150));
        assertEquals(Collections.singletonList("high"), ExprProcesses.taskActivities(service, high));
        String low = ExprProcesses.start(service, "ExprRule", Collections.<String, Object>singletonMap("amount", 50));
        assertEquals(Collections.singletonList("low"), ExprProcesses.taskActivities(service, low));
        // An amount of 5000 passes the lower comparison but fails the upper one, and the test
        // expects no open task at all.
        String none = ExprProcesses.start(service, "ExprRule", Collections.<String, Object>singletonMap("amount", 5000));
        assertEquals(Collections.emptyList(), ExprProcesses.taskActivities(service, none));
    }

    @Test
    void conditionOnAnUnknownVariableIsTheEnginesError() throws Exception {
        MFExecutionService service = ExprProcesses.logon();
        ExprProcesses.start(service, "ExprUnknown", Collections.<String, Object>singletonMap("amount", 150));
        // Starting the instance succeeds. The error is expected only when the transitions of the
        // start activity are asked for, and its message must contain "nosuch".
        MFException e = assertThrows(MFException.class, () -> service.getAvailableTransitionsOfStartProc("ExprUnknown"));
        assertTrue(e.getMessage().contains("nosuch"), e.getMessage());
    }

    @Test
    void formConditionGoesThroughTheFormPlatformHelper() throws Exception {
        ExprProcesses.logon();
        // The request is built from this map, which holds an empty FormModel under
        // ActionConstants.FORM_MODEL and the form value kind.
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(ActionConstants.FORM_MODEL, new FormModel());
        attributes.put("kind", "b");
        ProcessDataVO data = new ProcessDataVO();
        data.setInitialInt("amount", 150);
        SessionContextHelper.setRequest(MatrixBeanShellExpressionRunnerTest.request(attributes));
        try {
            assertTrue(ConditionHelper.evaluateCondition("exists('a,b', ${form.kind}) [并且] amount > 100", data, "admin", "admin", null));
            // kind is changed in the same map without building a new request, so the next check
            // expects the request to see "c". That value is not in 'a,b', so the result is false,
            // while "b" with amount 150 gave true.
            attributes.put("kind", "c");
            assertFalse(ConditionHelper.evaluateCondition("exists('a,b', ${form.kind}) [并且] amount > 100", data, "admin", "admin", null));
            // a text holding user( outside braces is left as it is
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                // assertTimeoutPreemptively runs the executable on another thread, so the request
                // is set again there; the twenty-second limit stops the test if the evaluation
                // hangs.
                SessionContextHelper.setRequest(MatrixBeanShellExpressionRunnerTest.request(attributes));
                assertTrue(ConditionHelper.evaluateCondition("'user(admin)' == 'user(admin)' [并且] amount > 100", data, "admin", "admin", null));
            });
        } finally {
            // Clears the request so later tests on this thread do not see these form values.
            SessionContextHelper.setRequest(null);
        }
    }
}
