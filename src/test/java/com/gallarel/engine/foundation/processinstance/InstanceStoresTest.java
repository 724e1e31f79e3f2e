/*
 * Runs the process, activity and task instance stores against the database given by the jdbc.url
 * system property. The first test creates a process with two activities and their tasks, checks
 * which users see the tasks and which administrator sees the activity list, then moves the
 * instance to history and reads it back joined to business rows. The other tests suspend and
 * resume a three-level tree of sub-processes, delete the unfinished tasks of an instance, page the
 * PointBase business-task query, and check that an unknown business class raises an error. Every
 * test builds its rows from the process and activity helpers.
 */
package com.gallarel.engine.foundation.processinstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gallarel.api.identity.BasicMFRole;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.instance.task.TaskType;
import com.gallarel.api.util.Page;
import com.gallarel.client.foundation.mobile.task.service.QueryBizHelper;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.AbstractActivityStore;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.foundation.domain.ProcessInsAdminType;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.foundation.task.PointBaseTaskStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import com.gallarel.test.EngineTestSupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** Process, activity and task instances through the MySQL stores (and the PointBase task store) on MariaDB. */
class InstanceStoresTest {

    @Test
    void createReadMoveToHistoryAndWorkList() throws Exception {
        EngineTestSupport.settings();
        try (Connection conn = DriverManager.getConnection(System.getProperty("jdbc.url"), "workflow", "workflow")) {
            // One timestamp is used for every created, started and assigned date in the test.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            ProcessInstanceStore processes = ProcessInstanceDAO.getProcessInstanceStore();
            // createProcessIns returns the stored object with its piid set; that id scopes every
            // later query and count.
            String piid = processes.createProcessIns(process("1", "Leave request", null, now), conn).getPiid();
            assertNotNull(piid);
            ProcessInstanceVO read = processes.getProcessInsByIdForQuery(piid, conn);
            assertEquals("Leave request", read.getProcessName());
            assertEquals("u1", read.getStarter());

            ActivityInstanceStore activities = ActivityInstanceDAO.getActivityInstanceStore();
            TaskStore tasks = TaskDAO.getTaskStore();
            ActivityInstanceVO last = null;
            for (String name : new String[] {"Approve", "Archive"}) {
                // Both activities come from the same helper, so their template ids are at-<name>
                // and ad-<name>.
                ActivityInstanceVO a = activity(name, piid, "1", now);
                a.setProcessName("Leave request");
                // The created object is kept because it carries the assigned aiid.
                a = activities.createActivityIns(a, conn);
                assertEquals(name, activities.getActivityInsById(a.getAiid(), false, conn).getActivityName());
                // One assigned task for u1 per activity, so two such tasks before the department
                // and role tasks are added.
                tasks.createTasksOfActivity(a, now, "u1", "u1", AssignType.ASSIGNED, 1,
                        new HashSet(Collections.singleton("u1")), conn);
                last = a;
            }
            // the full row of an activity, by the reader of all its columns
            assertEquals("Archive", ((AbstractActivityStore) activities).getPreviousActivityIns(last.getAiid(), conn).getActivityName());
            // a task of a department: seen by a member of it (through the user's departments)
            tasks.createTaskOfActivity2(last, now, 1, TaskType.DEP, "d9", null, conn);
            // and a task of a role in a department: seen by a holder of the role limited to it
            tasks.createTaskOfActivity2(last, now, 1, TaskType.DEPANDROLE, "d8", "clerk", conn);

            BasicMFUser u1 = new BasicMFUser();
            u1.setUserId("u1");
            // u1 sees only its two assigned tasks, because it has neither department d9 nor clerk
            // limited to d8; the filter and order are passed as raw SQL.
            Page list = tasks.queryTasks(u1, "PROCESS_INS_ID = '" + piid + "'", "ORDER BY ACTIVITY_NAME", null, 0, 10, true, conn);
            assertEquals(2, list.getTotalSize());
            assertEquals("Approve", ((TaskVO) list.getDataList().get(0)).getActivityName());
            BasicMFUser u2 = new BasicMFUser();
            u2.setUserId("u2");
            // u2 has no task of its own and no departments set, so it sees none.
            assertEquals(0, tasks.queryTasks(u2, "PROCESS_INS_ID = '" + piid + "'", null, null, 0, 10, true, conn).getTotalSize());
            u2.setTotalDepIds(Collections.singletonList("d9"));
            // With d9 among its departments, u2 now sees the department task.
            assertEquals(1, tasks.queryTasks(u2, "PROCESS_INS_ID = '" + piid + "'", null, null, 0, 10, true, conn).getTotalSize());
            BasicMFUser clerk = new BasicMFUser();
            clerk.setUserId("u3");
            BasicMFRole limited = new BasicMFRole();
            limited.setRoleId("clerk");
            limited.setLimitDepId("d8");
            clerk.setRoles(Collections.singletonList(limited));
            // u3 has no department, but it holds clerk limited to d8, which matches the task made
            // for clerk in d8.
            assertEquals(1, tasks.queryTasks(clerk, "PROCESS_INS_ID = '" + piid + "'", null, null, 0, 10, true, conn).getTotalSize());

            // the MySQL store pages a process administrator's activity list with LIMIT
            ProcessAdminInfo admin = new ProcessAdminInfo();
            admin.setAdminType(ProcessInsAdminType.USER);
            admin.setUserValue("u1");
            // Registering u1 as a user-type administrator of the instance gives it the activity
            // list below.
            processes.createProcessInsAdmins(piid, Collections.singletonList(admin), conn);
            // Start 1 and size 1 ask for one row, while the total still counts both activities.
            Page page = activities.getActInsesOfProcess(piid, null, u1, 1, 1, conn);
            assertEquals(2, page.getTotalSize());
            assertEquals(1, page.getDataList().size());
            // u2 is not an administrator, so its list is empty.
            assertEquals(0, activities.getActInsesOfProcess(piid, null, u2, 0, 10, conn).getTotalSize());
            // a filter with OR keeps the administrator check on every row
            String either = "PROCESS_INS_ID = '" + piid + "' OR PROCESS_INS_ID = 'none'";
            // u1 gets both activities and u2 none, which holds only if the administrator condition
            // applies to both OR terms.
            assertEquals(2, activities.queryActivityInses(either, null, true, null, u1, 0, 10, conn).getTotalSize());
            assertEquals(0, activities.queryActivityInses(either, null, true, null, u2, 0, 10, conn).getTotalSize());

            // The move copies the instance, its activities and its tasks into the history tables.
            processes.moveProcessInsToHistoryById(piid, conn);
            assertEquals("Leave request", processes.getProcessInsHistoryById(piid, conn).getProcessName());
            // Four tasks: two assigned to u1, one for d9 and one for clerk in d8; and two
            // activities, Approve and Archive.
            assertEquals(4, count(conn, "WF_HIS_TASK", piid));
            assertEquals(2, count(conn, "WF_HIS_ACTIVITY", piid));
            // the history joined to its business records, as the office lists read it
            try (PreparedStatement st = conn.prepareStatement("UPDATE WF_HIS_TASK SET EXATTRIBUTEA = ? WHERE PROCESS_INS_ID = ?")) {
                st.setString(1, "bizH" + piid);
                st.setString(2, piid);
                st.executeUpdate();
            }
            try (PreparedStatement st = conn.prepareStatement("INSERT INTO MO_FLOW_BIZ_INFO (C_UUID, C_TITLE, C_TYPE, C_PIID) VALUES (?, 'Leave', 3, ?)")) {
                st.setString(1, "bizH" + piid);
                st.setString(2, piid);
                st.executeUpdate();
            }
            // The business-task model joins tasks to MO_FLOW_BIZ_INFO, and the filter names the
            // task table by the alias t; only u1's two own tasks are counted.
            assertEquals(2, tasks.queryTaskHistorys(u1, new QueryBizHelper().getBizTaskModel(), "t.PROCESS_INS_ID = '" + piid + "'",
                    null, null, 0, 10, true, conn).getTotalSize());
        }
    }

    @Test
    void suspendAndResumeATreeOfSubProcesses() throws Exception {
        EngineTestSupport.settings();
        try (Connection conn = DriverManager.getConnection(System.getProperty("jdbc.url"), "workflow", "workflow")) {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            ProcessInstanceStore processes = ProcessInstanceDAO.getProcessInstanceStore();
            ActivityInstanceStore activities = ActivityInstanceDAO.getActivityInstanceStore();
            // parent, its sub-process and that one's sub-process, each running one activity
            String parent = null;
            String top = null;
            String[] aiids = new String[3];
            // Each new process takes the previous one as its parent, giving a chain from top to
            // child to grandchild.
            for (int level = 0; level < 3; level++) {
                String piid = processes.createProcessIns(process("tree", "Tree " + level, parent, now), conn).getPiid();
                aiids[level] = activities.createActivityIns(activity("Work", piid, "tree", now), conn).getAiid();
                // top keeps the first piid while parent moves one level down each pass.
                top = level == 0 ? piid : top;
                parent = piid;
            }
            BasicMFUser u1 = new BasicMFUser();
            u1.setUserId("u1");
            // Suspending top with the flag set must reach all three levels, so every activity ends
            // with status 5.
            processes.suspendProcessIns(top, u1, true, now, conn);
            for (String aiid : aiids) {
                assertEquals(5, activities.getActivityInsById(aiid, false, conn).getStatusInt());
            }
            // each level resumed once, and each activity back to its status before the suspension
            processes.resumeProcessIns(top, u1, true, now, conn);
            for (String aiid : aiids) {
                ActivityInstanceVO a = activities.getActivityInsById(aiid, false, conn);
                // 1 is the status each activity was created with, and 2 the process status set by
                // the process helper.
                assertEquals(1, a.getStatusInt());
                assertEquals(2, processes.getProcessInsByIdForQuery(a.getPiid(), conn).getStatusInt());
            }
        }
    }

    @Test
    void unfinishedTasksOfAnInstanceAreDeletedButItsViewItems() throws Exception {
        EngineTestSupport.settings();
        try (Connection conn = DriverManager.getConnection(System.getProperty("jdbc.url"), "workflow", "workflow")) {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            String piid = ProcessInstanceDAO.getProcessInstanceStore().createProcessIns(process("del", "Timed out", null, now), conn).getPiid();
            ActivityInstanceVO a = ActivityInstanceDAO.getActivityInstanceStore().createActivityIns(activity("Work", piid, "del", now), conn);
            TaskStore tasks = TaskDAO.getTaskStore();
            tasks.createTasksOfActivity(a, now, "u1", "u1", AssignType.ASSIGNED, 1, new HashSet(Collections.singleton("u1")), conn);
            // One assigned task for u1 and one view item for u2.
            tasks.createTasksOfActivity(a, now, "u1", "u2", AssignType.VIEWITEM, 1, new HashSet(Collections.singleton("u2")), conn);
            // Only the assigned task is removed, so the count of 1 left is the view item.
            tasks.deleteUnCompletedTasksOfProcIns(piid, conn);
            assertEquals(1, count(conn, "WF_INS_TASK", piid), "the view item stays, as when an activity completes");
        }
    }

    @Test
    void pointBaseBizTaskPageHoldsTheRequestedSlice() throws Exception {
        EngineTestSupport.settings();
        try (Connection conn = DriverManager.getConnection(System.getProperty("jdbc.url"), "workflow", "workflow")) {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            String piid = ProcessInstanceDAO.getProcessInstanceStore().createProcessIns(process("pb", "Paged", null, now), conn).getPiid();
            ActivityInstanceVO a = activity("Work", piid, "pb", now);
            ((ExAttributesVO) a.getExAttributes()).setExAttributeA("bizP" + piid);
            a = ActivityInstanceDAO.getActivityInstanceStore().createActivityIns(a, conn);
            // One activity with three users gives three task rows.
            TaskDAO.getTaskStore().createTasksOfActivity(a, now, "u1", "u1", AssignType.ASSIGNED, 1, new HashSet(Arrays.asList("u1", "u2", "u3")), conn);
            try (PreparedStatement st = conn.prepareStatement("INSERT INTO MO_FLOW_BIZ_INFO (C_UUID, C_TITLE, C_TYPE, C_PIID) VALUES (?, 'Paged', 3, ?)")) {
                st.setString(1, "bizP" + piid);
                st.setString(2, piid);
                st.executeUpdate();
            }
            // With a null user all three tasks are counted, and start 1 with size 1 keeps one row
            // in the page.
            Page page = new PointBaseTaskStore().queryTasks(null, new QueryBizHelper().getBizTaskModel(), "t.PROCESS_INS_ID = '" + piid + "'",
                    null, null, 1, 1, false, conn);
            assertEquals(3, page.getTotalSize());
            assertEquals(1, page.getDataList().size());
        }
    }

    @Test
    void bizTasksOfAnUnknownClassFailInsteadOfComingBackEmpty() throws Exception {
        EngineTestSupport.settings();
        try (Connection conn = DriverManager.getConnection(System.getProperty("jdbc.url"), "workflow", "workflow")) {
            QueryBizTaskModel model = new QueryBizHelper().getBizTaskModel();
            // A class name that cannot be loaded must raise MFFoundationException rather than
            // return an empty page.
            model.setBizCls("com.gallarel.office.flow.NoSuchTaskVO");
            assertThrows(MFFoundationException.class, () -> TaskDAO.getTaskStore().queryTasks(null, model, null, null, null, 0, 10, false, conn));
        }
    }

    /** A running instance of the template pt-{key}, started by u1. */
    private static ProcessInstanceVO process(String key, String name, String parentPiid, Timestamp now) {
        ProcessInstanceVO p = new ProcessInstanceVO();
        // The template and definition ids pt-<key> and pd-<key> come from the key, so each test's
        // rows can be told apart.
        p.setPtid("pt-" + key);
        p.setPdid("pd-" + key);
        p.setProcessName(name);
        p.setCreator("u1");
        p.setStarter("u1");
        // Status 2 is also what the tree test expects of each process after it is resumed.
        p.setStatus(2);
        p.setPriority(1);
        p.setCreatedDate(now);
        p.setStartedDate(now);
        p.setParentPiid(parentPiid);
        return p;
    }

    /** A running manual activity of the instance piid of the template pt-{key}. */
    private static ActivityInstanceVO activity(String name, String piid, String key, Timestamp now) {
        ActivityInstanceVO a = new ActivityInstanceVO();
        a.setAtid("at-" + name);
        a.setAdid("ad-" + name);
        a.setActivityName(name);
        a.setPiid(piid);
        a.setPtid("pt-" + key);
        a.setPdid("pd-" + key);
        a.setActivityType(4);
        a.setStatus(1);
        a.setStartMode(2);
        a.setFinishMode(2);
        a.setStartedDate(now);
        // An empty ExAttributesVO is set so that callers can cast getExAttributes() and fill it
        // in, as the PointBase test does.
        a.setExAttributes(new ExAttributesVO());
        return a;
    }

    /**
     * Only the table name is concatenated into the SQL, while the piid is bound; rs.next() needs
     * no check because COUNT(*) always returns one row.
     */
    private static int count(Connection conn, String table, String piid) throws Exception {
        try (PreparedStatement st = conn.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE PROCESS_INS_ID = ?")) {
            st.setString(1, piid);
            try (ResultSet rs = st.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
