/*
 * Sends a notification to each user id by building a MessageInfoVO marked unread and handing an
 * asynchronous "CreateMessageInfo" request for module "Assistant" to MDBMessageSender, one request
 * per id. An empty array sends nothing. If a send throws, the loop stops and the remaining ids are
 * skipped.
 */
package com.gallarel.engine.foundation.channel.client;

import com.gallarel.api.integration.MessageVendorInterface;
import com.gallarel.engine.foundation.domain.MessageInfoVO;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageSenderClient implements MessageVendorInterface {
	
	private static final Log log = LogFactory.getLog("MatrixLogic");
	public void send(String[] userIds, String subject, String content) throws Exception, IOException {
		for(int i=0 ; i < userIds.length ; i++) {
			String userId = userIds[i];
			MessageInfoVO info = new MessageInfoVO();
			info.setContent(content);
			info.setSubject(subject);
			// Each recipient gets its own creation time, taken when its object is built.
			info.setCreatedDate(new Timestamp(System.currentTimeMillis()));
			info.setReadedFlag(false);
			info.setUserId(userId);
			
			AsyncServiceRequest newRequest=new AsyncServiceRequest();
			newRequest.setModule("Assistant");
			newRequest.setService("CreateMessageInfo");
			newRequest.setInputParameter("info", info);
			MDBMessageSender.send(newRequest);
		}
	}
}
