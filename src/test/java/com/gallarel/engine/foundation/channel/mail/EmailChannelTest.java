/*
 * Starts a GreenMail SMTP server on the loopback address, at the port read from the engine
 * settings, then sends through EmailChannel and SMTPClient and inspects what the server received.
 * The first test checks that one message per receiver arrives and that an empty receiver list
 * raises ChannelException without sending anything. The second checks that text set with an
 * encoding comes back unchanged as the first body part. Each test stops its server in finally, so
 * a failed assertion does not leave the port bound for the next test.
 */
package com.gallarel.engine.foundation.channel.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.engine.foundation.channel.ChannelException;
import com.gallarel.test.EngineTestSupport;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Properties;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

/** Mail goes to the SMTP server on the loopback port of matrix_config.xml. */
class EmailChannelTest {

    @Test
    void sendsToTheReceiversAndNothingWithoutOne() throws Exception {
        // The port must match the one EmailChannel reads from the same settings, or the mail would
        // not reach this server.
        int port = EngineTestSupport.settings().getSMTPPort();
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            EmailObject mail = new EmailObject("workflow@localhost", new String[] {"alice@localhost", "bob@localhost"},
                    null, null, "Task waiting", "Please approve the leave request.");
            new EmailChannel().broadcast(mail);
            // GreenMail stores one message per recipient, so two receivers give two messages;
            // waiting up to 5000 ms covers delivery that finishes after broadcast returns.
            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals(2, received.length);
            assertEquals("Task waiting", received[0].getSubject());
            assertTrue(GreenMailUtil.getBody(received[0]).contains("Please approve the leave request."));
            // The first recipient is alice, the first address in the receiver array.
            assertEquals("alice@localhost", received[0].getAllRecipients()[0].toString());

            EmailObject none = new EmailObject("workflow@localhost", new String[0], null, null, "x", "y");
            assertThrows(ChannelException.class, () -> new EmailChannel().broadcast(none));
            // The count stays at 2, so the failing broadcast delivered nothing before it threw.
            assertEquals(2, smtp.getReceivedMessages().length);
        } finally {
            smtp.stop();
        }
    }

    @Test
    void textIsSentInTheEncodingSet() throws Exception {
        int port = EngineTestSupport.settings().getSMTPPort();
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            SMTPClient client = new SMTPClient();
            Properties p = new Properties();
            p.put("mail.smtp.host", "127.0.0.1");
            p.put("mail.smtp.port", String.valueOf(port));
            // The client is set up by hand with the standard JavaMail host and port keys, without
            // going through EmailChannel.
            client.setSession(p, false);
            client.setFromAddress("workflow@localhost");
            client.setToAddress("alice@localhost");
            // The euro sign is not in ISO-8859-1, so text sent in a different encoding would
            // change it and fail the comparison below.
            client.setEnc("UTF-8");
            client.setTextContent("Costs 5 €");
            MimeBodyPart part = new MimeBodyPart();
            part.setText("see the plan");
            // Adding a MIME part makes the message multipart, with the text content first and this
            // part after it, which is why the content is cast to MimeMultipart below.
            client.setMimeParts(new MimeBodyPart[] { part });
            client.sendMessage();
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMultipart parts = (MimeMultipart) smtp.getReceivedMessages()[0].getContent();
            // Body part 0 holds the text set with setTextContent.
            assertEquals("Costs 5 €", parts.getBodyPart(0).getContent());
        } finally {
            smtp.stop();
        }
    }
}
