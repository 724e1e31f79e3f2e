/*
 * Runs the instance assistant service's comment, urgency and message operations around one
 * Approval instance that admin starts with u2 as approver. Comments and urgings are looked up with
 * a PIID where clause built from the instance id. Message counts are filtered by user and read
 * flag. The test then ends the instance by completing its admin task and then u2's task. Its
 * comment and urging must then each turn up once in history.
 */
package com.gallarel.engine.service.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.instance.MFInstanceAssistantService;
import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.CommentInfoVO;
import com.gallarel.api.instance.assistant.MessageInfo;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.instance.assistant.UrgencyInfoVO;
import com.gallarel.api.instance.assistant.UrgencyTargetType;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.domain.MessageInfoVO;
import com.gallarel.engine.service.ServiceProcesses;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Comments, urgings and messages on an instance; comments and urgings go to history with it. */
class AssistantMgrBeanTest {

    @Test
    void commentsUrgingsAndMessages() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        ServiceProcesses.deploy(admin);
        MFExecutionService u2 = ServiceProcesses.logon("u2");
        // The approver argument routes the approval task to u2, which is why taskOf later finds it
        // in u2's task list.
        String piid = ServiceProcesses.start(admin, 60, "u2");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The instance id is pasted into the SQL-style filter text that the query and history
        // calls take.
        String where = "PIID = '" + piid + "'";

        MFInstanceAssistantService assistant = admin.getInstanceAssistantService();
        CommentInfoVO comment = new CommentInfoVO();
        comment.setPiid(piid);
        comment.setUserId("admin");
        comment.setUserName("Administrator");
        comment.setSubject("budget");
        comment.setContent("first draft");
        comment.setCreatedDate(now);
        comment.setLastUpdateDate(now);
        assistant.createCommentInfo(comment);
        List comments = assistant.queryCommentInfos(where, null);
        // The instance is new, so the comment just created is its only one.
        assertEquals(1, comments.size());
        CommentInfo stored = (CommentInfo) comments.get(0);
        stored.setContent("second draft");
        // The stored object is changed and passed back; the subject check after it shows that
        // fields left untouched keep their values.
        assistant.updateCommentInfo(stored);
        assertEquals("second draft", assistant.getCommentInfoById(stored.getId()).getContent());
        assertEquals("budget", assistant.getCommentInfoById(stored.getId()).getSubject());

        UrgencyInfoVO urge = new UrgencyInfoVO();
        urge.setPiid(piid);
        urge.setProcessName(ServiceProcesses.PDID);
        urge.setUserId("u2");
        urge.setUserName("User u2");
        urge.setTitle("hurry");
        urge.setContent("please hurry");
        urge.setLevelValue(2);
        urge.setTargetType(UrgencyTargetType.PROCESS);
        urge.setCreatedDate(now);
        urge.setLastUpdateDate(now);
        // The urging is created through u2's service and then read through admin's, so admin's
        // query finds an urging that u2 made.
        u2.getInstanceAssistantService().createUrgencyInfo(urge);
        List urges = assistant.queryUrgencyInfos(where, null);
        assertEquals(1, urges.size());
        assertEquals("hurry", ((UrgencyInfo) urges.get(0)).getTitle());

        MessageInfoVO message = new MessageInfoVO();
        message.setUserId("u2");
        message.setSubject("note");
        message.setContent("see the comment");
        message.setCreatedDate(now);
        assistant.createMessageInfo(message);
        // admin creates the message for u2; only unread rows of u2 are counted, so the count is 1
        // before it is marked.
        assertEquals(1, u2.getInstanceAssistantService().getMessageInfoCount("USER_ID = 'u2' AND IS_READED = 0"));
        MessageInfo received = (MessageInfo) u2.getInstanceAssistantService()
                .queryMessageInfos("USER_ID = 'u2'", null).get(0);
        // The read flag is set by a list of message ids, and the unread count then drops from 1 to
        // 0.
        u2.getInstanceAssistantService().updateMessageReadedFlag(Collections.singletonList(received.getId()));
        assertEquals(0, u2.getInstanceAssistantService().getMessageInfoCount("USER_ID = 'u2' AND IS_READED = 0"));

        // the instance ends: its comments and urgings are copied to history
        Task fill = ServiceProcesses.taskOf(admin, piid);
        // A task is claimed before it is completed; only after admin's task is done does the
        // approval task appear for u2.
        admin.claimTask(fill.getTaskId());
        admin.completeTask(fill.getTaskId());
        Task approve = ServiceProcesses.taskOf(u2, piid);
        u2.claimTask(approve.getTaskId());
        u2.completeTask(approve.getTaskId());
        // Page 0 of size 10 is requested, but getTotalSize counts every matching row.
        assertEquals(1, admin.getInstanceHistoryService().queryHistoryCommentInfos(where, null, 0, 10).getTotalSize());
        assertEquals(1, admin.getInstanceHistoryService().queryHistoryUrgencyInfos(where, null, 0, 10).getTotalSize());
    }
}
