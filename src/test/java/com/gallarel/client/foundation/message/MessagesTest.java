package com.gallarel.client.foundation.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.client.foundation.BoundRequest;
import com.gallarel.client.foundation.WebSession;
import com.gallarel.client.foundation.message.service.MessageSendService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.util.DataObjectHelper;
import com.gallarel.test.EngineTestSupport;

import commonj.sdo.DataObject;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Desktop messages: sent to a user and a department, then listed, read, counted and deleted. */
class MessagesTest {

    static String base;

    @BeforeAll
    static void start() throws Exception {
        base = EngineTestSupport.startWeb();
    }

    @AfterEach
    void unbind() {
        BoundRequest.unbind();
    }

    @Test
    void sendToUserAndDepartmentThenReadAndDelete() throws Exception {
        DataService ds = (DataService) MFormContext.getService("DataService");
        DataObject clerk = DataObjectHelper.getDataObjectOfEntity("foundation.org.User");
        clerk.setString("logonName", "clerk");
        clerk.setString("userName", "Clerk");
        ds.save(clerk);
        DataObject job = DataObjectHelper.getDataObjectOfEntity("foundation.org.UserInOrg");
        job.setString("userId", clerk.getString("userId"));
        job.setString("depId", "d001");
        job.setInt("isMainJob", 1);
        ds.save(job);

        BoundRequest.bind("admin", "1234");
        DataObject sent = DataObjectHelper.getDataObjectOfEntity("comprehensive.contactsmodule.MessageManagerBo");
        sent.setString("title", "meeting");
        sent.setString("content", "at ten");
        sent.setString("recipientsId", "admin:1;d001:2");
        new MessageSendService().saveMessage("comprehensive.contactsmodule.MessageManagerBo", sent);
        BoundRequest.unbind();

        List clerkMessages = ds.queryList("from com.gallarel.client.foundation.message.model.Message where userId=?",
                new Object[] { clerk.getString("userId") });
        assertEquals(1, clerkMessages.size(), "the department's user gets it");

        WebSession browser = new WebSession(base);
        browser.logon("admin", "1234");
        assertEquals("1", browser.post("/foundation/message_queryUnreadCount.action").trim(), "once, though named twice");
        JSONObject list = JSONObject.fromObject(browser.post("/foundation/message_h5listMessage.action", "offset", "0", "limit", "10"));
        JSONArray rows = JSONArray.fromObject(list.getString("rows"));
        assertEquals(1, rows.size());
        String messageId = rows.getJSONObject(0).getString("messageId");

        String page = browser.post("/foundation/message_infoMessage.action", "messageId", messageId);
        assertTrue(page.contains("meeting"), page);
        assertEquals("0", browser.post("/foundation/message_queryUnreadCount.action").trim(), "read once shown");

        assertEquals("{'result':true}", browser.post("/foundation/message_deleteMessage.action", "messageIds", messageId));
        assertEquals("{'result':false}", browser.post("/foundation/message_deleteMessage.action", "messageIds", messageId));
    }
}
