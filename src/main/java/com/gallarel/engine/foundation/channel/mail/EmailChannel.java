/*
 * Delivers EmailObject messages over SMTP. send builds session properties from the
 * MFSystemProperties singleton, fills an SMTPClient with addresses, subject, text and attachments,
 * and sends, wrapping any failure in a ChannelException. broadcast either sends the whole object
 * once or, for multiple-email objects, sends a separate copy to each To address, merging
 * per-recipient template tags.
 */
package com.gallarel.engine.foundation.channel.mail;

import com.gallarel.engine.foundation.channel.ChannelException;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Topic Email Channel
 */
public class EmailChannel {

	private static final Log log = LogFactory.getLog("MatrixLogic");

	public void send(EmailObject mobj, boolean removeMessage) throws ChannelException {
		try {
			SMTPClient cl = new SMTPClient();
			Properties p = new Properties();

			String _smtpHost = MFSystemProperties.getInstance().getSMTPHost();
			// The host property is set only when a non-empty host is configured.
			if(_smtpHost != null && _smtpHost.length() > 0) p.put("mail.smtp.host", _smtpHost);
			p.put("mail.smtp.port", String.valueOf(MFSystemProperties.getInstance().getSMTPPort()));
			boolean _smtpAuth = MFSystemProperties.getInstance().isSMTPAuth();
			if (_smtpAuth) {
				p.put("mail.smtp.auth", "true");
				cl.setUserName(MFSystemProperties.getInstance().getSMTPUser());
				cl.setPassword(MFSystemProperties.getInstance().getSMTPPassword());
			} else {
				p.put("mail.smtp.auth", "false");
			}
			
			cl.setSession(p, false);
			cl.setFromAddress(mobj.getFromEmailAddress());
			cl.setToAddresses(mobj.getToEmailAddress());
			cl.setCcAddresses(mobj.getCcEmailAddress());
			cl.setBccAddresses(mobj.getBccEmailAddress());
            
			// send the email
			if(log.isDebugEnabled()) {
				log.debug("send:" + mobj.getToEmailAddress() + "," + mobj.getCcEmailAddress());
			}
			
			System.out.println("send:" + mobj.getToEmailAddress() + "," + mobj.getCcEmailAddress());
			cl.setSubject(mobj.getSubject());
			cl.setTextContent(mobj.getMessage());
			// MIME parts take precedence; file attachments are used only when there are no MIME
			// parts.
			if (mobj.getMimeBodyParts() != null) {
				cl.setMimeParts(mobj.getMimeBodyParts());
			} else if (mobj.getAttachFiles() != null) {
				cl.setFileAttachments(mobj.getAttachFiles());
			}
			cl.sendMessage();
			System.out.println("Email successfully sent");
			if(log.isDebugEnabled()) {
				log.debug("Email successfully sent");			
			}
		}catch (Exception e) {
			log.error("send email error", e);
			System.out.println("send email error"+e.getMessage() );
			e.printStackTrace();
			throw new ChannelException(e.getMessage());
		}
	}

	/**
	 * This method broads the whole object.
	 */
  public void broadcast(EmailObject mobj) throws ChannelException {
		// A null or empty To list is rejected before any cloning or sending.
		if (mobj.getToEmailAddress() == null	|| mobj.getToEmailAddress().length < 1) {
			throw new ChannelException("Invalid To EmailAddress");
		}

		boolean broadcasted = false;
		EmailObject mobj1 = new EmailObject();
		EmailObject mobj2 = new EmailObject();
		mobj1 = (EmailObject) mobj._clone();

		if (mobj1.getMultipleEmail()) {
			for (int i = 0; i < mobj1.getToEmailAddress().length; i++) {
				try {
					// Cloning the original for each recipient means a merge done for an earlier
					// recipient, which overwrites the body, does not carry over.
					mobj2 = (EmailObject) mobj._clone();
					// single email to address
					mobj2.setToEmailAddress(new String[] { mobj1.getToEmailAddress()[i] });
					
					if (mobj1.getTemplate() && mobj1.getDataTags() != null) {
						// The data tags are keyed by the recipient's address, and each entry holds
						// that recipient's tag table; a recipient without an entry gets the
						// unmerged template text.
						Hashtable tags = (Hashtable) mobj1.getDataTags().get(mobj1.getToEmailAddress()[i]);
						if (tags != null) {
							mobj2.merge(tags, true);
						}
					}
					// Only the first sent mail carries the cc and bcc addresses
					if (broadcasted) {
						mobj2.setCcEmailAddress(null);
						mobj2.setBccEmailAddress(null);
					}
					send(mobj2,false);
					broadcasted = true;
				} catch (Exception e) {
					log.error("send email error", e);
					e.printStackTrace();
				}
			}
		} else {
				// All addresses go in one message, and a failure propagates as a ChannelException.
				send(mobj,true);
		}
	}

}
