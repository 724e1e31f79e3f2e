package com.gallarel.client.foundation.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.client.foundation.WebSession;
import com.gallarel.client.foundation.message.MessageHelper;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.engine.service.ServiceProcesses;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.util.DataObjectHelper;
import com.gallarel.test.EngineTestSupport;

import commonj.sdo.DataObject;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The phone's calls: logon, task count, messages and the lists of the office modules. */
class MobileActionsTest {

    static String base;
    static WebSession phone;
    static JSONObject logon;

    @BeforeAll
    static void start() throws Exception {
        base = EngineTestSupport.startWeb();
        phone = new WebSession(base);
        logon = JSONObject.fromObject(phone.logon("admin", "1234"));
    }

    @Test
    void logonAnswersUserAndSessionThenListsWork() throws Exception {
        assertTrue(logon.getBoolean("result"), logon.toString());
        assertEquals("admin", logon.getJSONObject("userInfo").getString("userId"));
        assertTrue(logon.getJSONObject("userInfo").getString("sessionId").length() > 0);

        int unread = JSONObject.fromObject(phone.post("/mobile/message_getUnReadedCount.action")).getInt("unReadedCount");
        new MessageHelper().addMessage("admin", "Administrator", "hello", "", "body", "ref1", 1);
        assertEquals(unread + 1, JSONObject.fromObject(phone.post("/mobile/message_getUnReadedCount.action")).getInt("unReadedCount"));
        JSONObject unreadList = JSONObject.fromObject(phone.post("/mobile/message_queryUnReaded.action", "queryKeyword", "hello"));
        String messageId = unreadList.getJSONArray("data").getJSONObject(0).getString("messageId");
        assertTrue(phone.post("/mobile/message_infoMessage.action", "messageId", messageId).contains("hello"));
        assertEquals(unread, JSONObject.fromObject(phone.post("/mobile/message_getUnReadedCount.action")).getInt("unReadedCount"), "shown once, read");
        assertTrue(phone.post("/mobile/message_queryReaded.action", "queryKeyword", "hello").contains(messageId));

        DataService ds = (DataService) MFormContext.getService("DataService");
        ds.executeSql("insert into MO_NEWS (C_UUID, C_NAME, C_MBIZ_ID, C_STATUS, C_AUDIT_DATE)"
                + " values ('n1', 'Picnic', 'newsCat', 1, now()), ('n2', 'Draft', 'newsCat', 0, now())", null, null);
        String news = phone.post("/mobile/news_queryAllNews.action");
        assertTrue(news.contains("Picnic") && !news.contains("Draft"), news);
        assertTrue(phone.post("/mobile/news_queryNews.action", "parentId", "newsCat").contains("Picnic"));
        assertFalse(phone.post("/mobile/news_queryNews.action", "parentId", "other").contains("Picnic"));
        String address = phone.post("/mobile/address_queryAddress.action", "queryKeyword", "Admin");
        assertTrue(address.contains("Administrator"), address);
    }

    @Test
    void officeListsAnswerForTheUser() throws Exception {
        String[] lists = { "notice_queryAllNotices", "notice_queryCatalogs", "news_queryCatalogs", "archive_queryCatalogs",
                "archive_queryArchives", "discuss_queryAllDiscuss", "discuss_queryCatalogs", "survery_queryAllSurvery",
                "survery_queryCatalogs", "apply_queryNewCatalogs", "apply_queryNewApps", "apply_queryCreatedApps",
                "message_queryReaded" };
        for (String list : lists) {
            String answer = phone.post("/mobile/" + list + ".action", "parentId", "p1", "piid", "pi1", "isSubmit", "1");
            assertTrue(answer.startsWith("{\"data\":["), list + ": " + answer);
        }
        DataService ds = (DataService) MFormContext.getService("DataService");
        ds.executeSql("insert into MO_SURVERY_INFO (C_UUID, C_TITLE, C_PUBLIC_DEP_ID, C_START_TIME, C_END_TIME)"
                + " values ('s1', 'Canteen', 'd001', now(), now()), ('s2', 'Secret', 'dX', now(), now())", null, null);
        String surveys = phone.post("/mobile/survery_queryAllSurvery.action");
        assertTrue(surveys.contains("Canteen") && !surveys.contains("Secret"), "published to the user's department only: " + surveys);
        String comments = phone.post("/mobile/comment_queryComment.action", "piid", "pi1", "isSubmit", "1");
        assertTrue(comments.startsWith("{\"data\":["), comments);
        for (String page : new String[] { "query_loadDataQuery", "statistic_loadStatistic", "utilization_loadDataUtilization" }) {
            assertTrue(phone.post("/mobile/" + page + ".action").contains("<dt>dataList</dt>"), page);
        }
    }

    @Test
    void listsStayJsonForQuotedNamesAndForAUserWithoutDepartment() throws Exception {
        DataService ds = (DataService) MFormContext.getService("DataService");
        ds.executeSql("insert into MO_NEWS (C_UUID, C_NAME, C_MBIZ_ID, C_STATUS, C_AUDIT_DATE)"
                + " values ('n3', 'The \"new\" canteen', 'quoted', 1, now())", null, null);
        JSONObject news = JSONObject.fromObject(phone.post("/mobile/news_queryNews.action", "parentId", "quoted"));
        assertEquals("The \"new\" canteen", news.getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(0, JSONObject.fromObject(phone.post("/mobile/news_queryNews.action", "parentId", "quoted", "queryKeyword", "canteen\\'")).getJSONArray("data").size());

        DataObject guest = DataObjectHelper.getDataObjectOfEntity("foundation.org.User");
        guest.setString("logonName", "guest");
        guest.setString("userName", "Guest");
        guest.setString("password", "MTIzNA==");
        ds.save(guest);
        WebSession other = new WebSession(base);
        other.logon("guest", "1234");
        String surveys = other.post("/mobile/survery_queryAllSurvery.action");
        assertTrue(surveys.startsWith("{\"data\":["), "no department, public surveys only: " + surveys);
    }

    @Test
    void archiveCatalogsShowNoneToAUserWithoutGrants() throws Exception {
        DataService ds = (DataService) MFormContext.getService("DataService");
        ds.executeSql("insert into MO_ARCHIVE_TYPE (C_UUID, C_MBIZ_ID, C_NAME) values ('at1', 'arc1', 'Contracts')", null, null);
        ds.executeSql("insert into MO_DOCUMENT_DETAIL (C_UUID, C_MBIZ_ID, C_USER_ID, C_TYPE) values ('dd1', 'arc1', 'nobody', 1)", null, null);
        String catalogs = phone.post("/mobile/archive_queryCatalogs.action");
        assertFalse(catalogs.contains("Contracts"), catalogs);
    }

    @Test
    void discussionsShowTheirStartersDepartment() throws Exception {
        DataService ds = (DataService) MFormContext.getService("DataService");
        ds.executeSql("insert into MF_ORG_DEP (DEP_ID, DEP_NAME, DEP_INDEX, PARENT_ID) values ('d002', 'Sales', 2, 'root')", null, null);
        ds.executeSql("insert into MO_DISCUSS_INFO (C_UUID, C_TITLE, C_STARTER_DEP_ID, C_CREATE_DATE) values ('di1', 'Outing', 'd002', now())", null, null);
        ds.executeSql("insert into MO_AUTHORITY (C_UUID, C_MBIZ_ID, C_USER_ID, C_TYPE) values ('au1', 'di1', 'admin', 1)", null, null);
        JSONObject post = JSONObject.fromObject(phone.post("/mobile/discuss_queryAllDiscuss.action")).getJSONArray("data").getJSONObject(0);
        assertEquals("Sales", post.getString("starterDep"), post.toString());
    }

    @Test
    void dataQueriesShowOnlyWhatTheUserIsAuthorisedFor() throws Exception {
        DataService ds = (DataService) MFormContext.getService("DataService");
        ds.executeSql("insert into MO_FLOW_TYPE (C_UUID, C_TYPE, C_PARENT_ID) values ('cat1', 2, 'flowRoot')", null, null);
        ds.executeSql("insert into MO_DOC_TEMPLATE (C_UUID, C_MBIZ_ID, C_PARENT_ID, C_IS_FORM_TEMPLATE, C_MOBILEFORM) values ('t1', 'tpl1', 'cat1', 1, 1)", null, null);
        String[][] queries = { { "q1", "by user", "nobody:1;admin:1" }, { "q2", "by department", "d001:2" },
                { "q3", "for someone else", "nobody:1" }, { "q4", "by role", "SysAdmin:3" }, { "q5", "for nobody", "" } };
        for (String[] q : queries) {
            ds.executeSql("insert into MF_QUERY_SET_INFO (M_UUID, M_QUERY_NAME, M_CATALOG_ID, M_AUTH_ID, M_IS_ENABLE, M_INDEX) values (?, ?, 'tpl1', ?, 1, 0)",
                    q, null);
        }
        String page = phone.post("/mobile/query_loadDataQuery.action");
        for (String shown : new String[] { "by user", "by department", "by role" }) {
            assertTrue(page.contains("<li>" + shown + "</li>"), shown + ": " + page);
        }
        assertFalse(page.contains("for someone else"), page);
        assertFalse(page.contains("for nobody"), page);
    }

    @Test
    void taskCountAndToDoList() throws Exception {
        JSONObject count = JSONObject.fromObject(phone.post("/mobile/task_countReadyTask.action"));
        assertEquals(0, count.getInt("toDoTaskCount"));

        // a started instance whose task is linked to its business record, as the office forms do
        MFExecutionService admin = ServiceProcesses.logon("admin");
        ServiceProcesses.deploy(admin);
        String piid = ServiceProcesses.start(admin, 10, "u2");
        String taskId = ServiceProcesses.taskOf(admin, piid).getTaskId();
        DataService ds = (DataService) MFormContext.getService("DataService");
        ds.executeSql("update WF_INS_TASK set EXATTRIBUTEA = 'biz1' where PROCESS_INS_ID = ?", new Object[] { piid }, null);
        ds.executeSql("insert into MO_FLOW_BIZ_INFO (C_UUID, C_TITLE, C_STARTER_ID, C_TYPE, C_PIID) values ('biz1', 'Trip', 'admin', 3, ?)",
                new Object[] { piid }, null);

        assertEquals(1, JSONObject.fromObject(phone.post("/mobile/task_countReadyTask.action")).getInt("toDoTaskCount"));
        String tasks = phone.post("/mobile/task_queryTask.action", "queryType", "readyTask");
        JSONObject task = JSONObject.fromObject(tasks).getJSONArray("data").getJSONObject(0);
        assertEquals(taskId, task.getString("taskId"), tasks);
        assertEquals("Trip", task.getString("desc"));
        assertFalse(phone.post("/mobile/task_queryTask.action", "queryType", "completedTask").contains(taskId));
    }

    @Test
    void logoffEndsTheEngineAndWebSessions() throws Exception {
        WebSession other = new WebSession(base);
        String sessionId = JSONObject.fromObject(other.logon("admin", "1234")).getJSONObject("userInfo").getString("sessionId");
        assertEquals("{\"result\":true}", other.post("/mobile/logoffAction.action"));
        assertTrue(other.post("/mobile/task_countReadyTask.action").contains("name=\"matrixUserPassword\""), "sent to /logon.jsp");
        assertThrows(MFException.class, () -> MFExecutionAgent.restoreExecutionService(sessionId));
        assertFalse(JSONObject.fromObject(other.post("/mobile/logoffAction.action")).getBoolean("result"), "no session left");
    }

    @Test
    void wrongPasswordAnswersLogonFailure() throws Exception {
        JSONObject logon = JSONObject.fromObject(new WebSession(base).logon("admin", "wrong"));
        assertEquals(false, logon.getBoolean("result"));
    }
}
