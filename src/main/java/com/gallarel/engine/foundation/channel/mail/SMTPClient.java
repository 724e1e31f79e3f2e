/*
 * Builds a MIME message from the configured sender, recipients, subject, text, body parts or file
 * attachments, and sends it over SMTP. One of the setSession methods or setDefaultSession must run
 * before sendMessage, which creates the message in that session. Only setSession with properties
 * can turn on authentication, when mail.smtp.auth is "true". In that case sendMessage connects the
 * stored transport with host, user name and password; otherwise it uses the static Transport.send.
 * Body parts take precedence over file attachments, and setMimeParts and setFileAttachment each
 * clear the other.
 */
package com.gallarel.engine.foundation.channel.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SMTPClient {
	private String _fromAddress;
	private String[] _toAddresses;
	private String _host;
	private String _subject;
	private String _content;
	private MimeBodyPart[] _bodies;
	private String[] _attachFiles;
	private String[] _ccAddresses;
	private String[] _bccAddresses;
	private Date _sendDate;
	private boolean _debug;
	private Session session;
	private Transport transport;
	private String _enc=null;
	private String _user="";
	private String _password="";
	private boolean authentication=false;
	
	/**
	 * BCC stays null, which sendMessage treats as no BCC; the sent date defaults to construction
	 * time unless setSentDate replaces it.
	 */
	public SMTPClient() {
		_fromAddress = "";
		_toAddresses = new String[0];
		_host = "";
		_subject = "";
		_content = "";
		_bodies = new MimeBodyPart[0];
		_attachFiles = new String[0];
		_ccAddresses = new String[0];
		_sendDate = new Date();
	}
	
	public void setFromAddress(String fromAddress){
		_fromAddress = fromAddress;
	}
	
	public String getFromAddress(){
		return _fromAddress;
	}
	
	public void setToAddresses(String[] toAddresses){
		_toAddresses = toAddresses;
	}
	
	public void setToAddress(String toAddress){
		_toAddresses = new String[]{toAddress};
	}
	
	public String[] getToAddresses() {
		return _toAddresses;
	}
	
	public void setHost(String host){
		_host = host;
	}
	
	public String getHost(){
		return _host;
	}
	
	public void setSubject(String subject){
		_subject = subject;
	}
	
	public void setEnc(String _enc){
		this._enc=_enc;
	}
	
	public String getSubject(){
		return _subject;
	}
	
	public void setCcAddresses(String[] ccAddresses) {
		_ccAddresses = ccAddresses;
	}
	
	public void setCcAddress(String ccAddress) {
		_ccAddresses = new String[]{ccAddress};
	}
	
	public void setBccAddresses(String[] bccAddresses) {
		_bccAddresses = bccAddresses;
	}
	
	public void setBccAddress(String bccAddress) {
		_bccAddresses = new String[]{bccAddress};
	}
	
	public String[] getCcAddresses() {
		return _ccAddresses;
	}
	
	public String[] getBccAddresses() {
		return _bccAddresses;
	}
	
	public void setTextContent(String content){
		_content = content;
	}
	
	public String getTextContent(){
		return _content;
	}
	
	/**
	 * Clears file attachments; sendMessage uses non-empty parts in place of attachments.
	 */
	public void setMimeParts(MimeBodyPart[] mimeParts) {
		_bodies = mimeParts;
		_attachFiles=null;
	}
	
	public MimeBodyPart[] getMimeParts() {
		return _bodies;
	}
	
	public void setFileAttachments(String[] files){
		_attachFiles = files;
	}
	
	/**
	 * Clears the body parts so that this attachment is used. setFileAttachments does not clear
	 * them, so any non-empty parts set earlier still take precedence over those files.
	 */
	public void setFileAttachment(String filename){
		_attachFiles = new String[]{filename};
		_bodies=null;
	}
	
	public String[] getFileAttachments() {
		return _attachFiles;
	}
	
	public void setDebug(boolean debug){
		_debug = debug;
	}
	
	public boolean getDebug(){
		return _debug;
	}
	
	public void setSentDate(Date sentDate) {
		_sendDate = sentDate;
	}
	
	public Date getSentDate() {
		return _sendDate;
	}
	
	public void setUserName(String user){
		this._user=user;
	}
	
	public void setPassword(String password){
		this._password=password;
	}
	
	/**
	 * Uses the current debug field and leaves the authentication flag as it is.
	 */
	public void setSession(Session _ses) throws Exception{
		session=_ses;
		session.setDebug(_debug);
		transport = session.getTransport("smtp");
	}
	
	public void setSession(Properties p,boolean _debug) throws Exception{
		// A new session per call, so the given properties always apply. The _debug parameter
		// hides the field, which stays unchanged.
		session = Session.getInstance(p, null);
		session.setDebug(_debug);
		// The host becomes null when the properties lack mail.smtp.host.
		_host=(String) p.get("mail.smtp.host");
		transport = session.getTransport("smtp");
		String s=(String) p.get("mail.smtp.auth");
		// The flag is only ever set to true here; a later call with auth off leaves it on.
		if(s!=null&&s.equalsIgnoreCase("true"))
			authentication=true;		
	}
	
	/**
	 * Host-only session; the authentication flag is not changed.
	 */
	public void setDefaultSession(String host,boolean _debug) throws Exception{
		this._host=host;
		Properties p=new Properties();
		p.put("mail.smtp.host",this._host);
		session = Session.getInstance(p, null);
		session.setDebug(_debug);
		transport = session.getTransport("smtp");
	}
	
	/**
	 * Checks only for null, so empty strings pass; sendMessage does not call this.
	 */
	public boolean isOK(){
		if(_host != null && _toAddresses != null && _fromAddress != null){
			return true;
		} else {
			return false;
		}
	} 
	
	public void sendMessage() throws MessagingException,AddressException {
		// To addresses get the same filtering as EmailObject.setToEmailAddress: non-blank, "@"
		// past the first character, no exact repeats. CC and BCC below are parsed unfiltered, and
		// any address InternetAddress cannot parse throws AddressException.
		int availableSize = 0;
		List emails = new ArrayList();
		for(int k=0;k<_toAddresses.length;k++){
			String address = _toAddresses[k];
			if (address != null && address.trim().length()>0 && address.indexOf("@")>0
					&& !emails.contains(address)){					
				availableSize++;
				emails.add(address);					
			}
		}
		InternetAddress[] to = new InternetAddress[availableSize];
		int number = 0;
		Iterator iter = emails.iterator();
		while(iter.hasNext()){
			String address = (String)iter.next();
			to[number] = new InternetAddress(address);
			number++;
		}
		InternetAddress from = new InternetAddress(_fromAddress);
		
		Message msg=null;
		try{
			msg = new MimeMessage(session);
		}catch(Exception ee){
			ee.printStackTrace();
		}
		
		msg.setFrom(from);
		msg.setRecipients(Message.RecipientType.TO, to);
		// An empty subject leaves the header unset.
		if(_subject != null && ! _subject.equals(""))
			msg.setSubject(_subject);
		if (_ccAddresses != null && _ccAddresses.length != 0) {
			InternetAddress[] cc = new InternetAddress[_ccAddresses.length];
			for(int i = 0; i < _ccAddresses.length; i++){
				cc[i] = new InternetAddress(_ccAddresses[i]);
			}
			msg.setRecipients(Message.RecipientType.CC, cc);
		}
		if (_bccAddresses != null && _bccAddresses.length != 0) {
			InternetAddress[] bcc = new InternetAddress[_bccAddresses.length];
			for(int i = 0; i < _bccAddresses.length; i++){
				bcc[i] = new InternetAddress(_bccAddresses[i]);
			}
			msg.setRecipients(Message.RecipientType.BCC, bcc);
		}
		msg.setSentDate(_sendDate);
		Multipart mpart = new MimeMultipart();		
		// Plain text becomes the first part, encoded in the encoding set by setEnc (gb2312 when
		// none is set), ahead of any bodies or attachments.
		if(_content != null && ! _content.equals("")){
			MimeBodyPart mbp = new MimeBodyPart();
			mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(_content,"text/plain",_enc==null?"gb2312":_enc)));
			mpart.addBodyPart(mbp);
		}		
		// Non-empty body parts win; attachments are used only when there are none.
		if(_bodies != null && _bodies.length != 0){
			for(int i = 0; i < _bodies.length; i++){
				mpart.addBodyPart(_bodies[i]);
			}
			msg.setContent(mpart);
		}else if(_attachFiles != null && _attachFiles.length != 0) {
			for(int i = 0; i < _attachFiles.length; i++){
				MimeBodyPart mb = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(_attachFiles[i]);
				mb.setDataHandler(new DataHandler(fds));
				// The displayed file name is the text after the last "/", or after the last "\"
				// when there is no "/". "C:\docs\a.pdf" gives "a.pdf", while "dir/sub\x.txt" gives
				// "sub\x.txt", since "/" is checked first.
				String s=_attachFiles[i];
				int sidx=s.lastIndexOf("/");
				if(sidx==-1)
					sidx=s.lastIndexOf("\\");
				if(sidx!=-1){
					s=s.substring(sidx+1);
				}
				mb.setFileName(s);
				mpart.addBodyPart(mb);
			}
			msg.setContent(mpart);
		}else {
			// With neither parts nor attachments, the message carries the text alone rather than a
			// multipart, and the multipart built above goes unused.
			if(_content != null && ! _content.equals("")){
				msg.setDataHandler(new DataHandler(new ByteArrayDataSource(_content,"text/plain",_enc==null?"gb2312":_enc)));
			}else{
				// Empty text still gets a one-space plain body.
				msg.setContent(" ","text/plain");
			}
		}
		if(!authentication)
			Transport.send(msg);
		else {
			// Authenticated path: saveChanges updates the headers first, since
			// transport.sendMessage does not do so, unlike Transport.send. The connection is
			// closed even if sending fails.
			transport.connect(_host,_user,_password);
			try {
				msg.saveChanges();
				transport.sendMessage(msg, msg.getAllRecipients());
			} finally {
				transport.close();
			}
		}
	}	
}
