/*
 * Holds one outgoing email on top of the shared channel fields: the sender, the To, CC and BCC
 * lists, attachment paths, an optional HTML page URL and MIME body parts. setToEmailAddress
 * filters and deduplicates the To addresses. The CC, BCC and attachment getters report a single
 * blank entry as null. toHtmlContentBody fetches the page named by html and stores it as a body
 * part, which getMimeBodyParts later returns. getReceiver and getAttachment flatten the lists into
 * semicolon-joined strings of at most 1024 characters, and _clone and fromObject copy state
 * between instances.
 */
package com.gallarel.engine.foundation.channel.mail;

import com.gallarel.engine.foundation.channel.ChannelObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;

public class EmailObject extends ChannelObject {
	/**
	 * When true, getReceiver reports only the first To entry.
	 */
	private boolean multipleEmail = false;
	private String html = null;
	private String fromEmailAddress = "";
	private String[] toEmailAddress = null;
	private String[] ccEmailAddress = null;
	private String[] bccEmailAddress = null;
	private String[] attachFiles = null;
	/**
	 * Objects added by addBody, kept in order; getMimeBodyParts copies them into a MimeBodyPart
	 * array.
	 */
	private Vector bodyPatrs = new Vector();
	
	public EmailObject(){
		
	}
	
	/**
	 * Both constructors pass To through setToEmailAddress, so invalid and repeated addresses are
	 * dropped; TO must not be null, because that loop reads its length.
	 */
	public EmailObject(String from,String[] TO,String[] CC,String[] BCC,String subj,String text){
		this.setSubject(subj);
		this.setMessage(text);
		setFromEmailAddress(from);
		setToEmailAddress(TO);
		setCcEmailAddress(CC);
		setBccEmailAddress(BCC);		
		setMultipleEmail(false);		
	}
	
	public EmailObject(String from,String[] TO,String[] CC,String[] BCC,String subj,String text, String[] attach){
		this.setSubject(subj);
		this.setMessage(text);
		setFromEmailAddress(from);
		setToEmailAddress(TO);
		setCcEmailAddress(CC);
		setBccEmailAddress(BCC);		
		setMultipleEmail(false);		
		setAttachFiles(attach);
	}

	public String getFromEmailAddress(){
		return fromEmailAddress;
	};
	
	public String[] getToEmailAddress(){
		return toEmailAddress;
	};
	
	/**
	 * Joins To entries with ";" and skips null or blank ones. A separator is added only when the
	 * buffer is non-empty and does not already end with ";". For {"a@x","","b@y"} the buffer
	 * becomes "a@x", then "a@x;" before the skipped blank, then gets no second ";" before "b@y",
	 * giving "a@x;b@y". With multipleEmail set, the index jumps to the end after the first pass,
	 * so only the first entry is used.
	 */
	public String getReceiver(){
		StringBuffer sb=new StringBuffer();
		if(toEmailAddress!=null){
			for(int i=0;i<toEmailAddress.length;i++){
				if(sb.length()>0&&sb.lastIndexOf(";")!=sb.length()-1)
					sb.append(";");
				if(toEmailAddress[i]!=null&&toEmailAddress[i].trim().length()>0)
					sb.append(toEmailAddress[i]);
				if(multipleEmail)
					i=toEmailAddress.length;
			}
		}
		// Capped at the first 1024 characters.
		if(sb.toString().length()>1024){
			return sb.toString().substring(0,1024);
		}
		return sb.toString();
	};
	
	public String getAttachment(){
		StringBuffer sb=new StringBuffer();
		// Unlike getReceiver, entries are appended without checking for null or blank values.
		if(attachFiles!=null){
			for(int i=0;i<attachFiles.length;i++){
				if(sb.length()>0)
					sb.append(";");
				sb.append(attachFiles[i]);
			}
		}
		if(sb.toString().length()>1024){
			return sb.toString().substring(0,1024);
		}
		return sb.toString();
	}
	public String[] getAttachFiles(){
		// A single blank entry counts as no attachments and yields null; the CC and BCC getters
		// follow the same rule.
		if(attachFiles!=null&&attachFiles.length==1&&attachFiles[0].trim().length()<1)
			return null;
		return attachFiles;
	};
	
	public boolean getMultipleEmail(){
		return multipleEmail;
	};
	
	public String getHtml(){
		return html;
	};
	
	public String[] getCcEmailAddress(){
		if(ccEmailAddress!=null&&ccEmailAddress.length==1&&ccEmailAddress[0].trim().length()<1)
			return null;
		return ccEmailAddress;
	};
	
	public String[] getBccEmailAddress(){
		if(bccEmailAddress!=null&&bccEmailAddress.length==1&&bccEmailAddress[0].trim().length()<1)
			return null;
		return bccEmailAddress;
	};
	
	public void setFromEmailAddress(String _from){
		fromEmailAddress = _from;
	};
	
	public void setToEmailAddress(String _to[]){
		int availableSize = 0;
		List emails = new ArrayList();
		for(int k=0;k<_to.length;k++){
			String address = _to[k];
			if (address != null && address.trim().length()>0 && address.indexOf("@")>0
					&& !emails.contains(address)){					
				availableSize++;
				emails.add(address);					
			}
		}
			
		String[] to = new String[availableSize];
		int number = 0;
		Iterator iter = emails.iterator();
		while(iter.hasNext()){
			String address = (String)iter.next();
			to[number] = address;
			number++;
		}
		toEmailAddress = to;		
	};
	
	/**
	 * A null argument leaves the To list unchanged. The split result is stored as it is, without
	 * the filtering done by setToEmailAddress.
	 */
	public void setReceiver(String _to){
		if(_to==null)
			return;
		Vector v=new Vector();
		v=constructVector(_to);
		toEmailAddress = new String[v.size()];
		v.copyInto(toEmailAddress);
	}
	public void setAttachment(String _fs){
		if(_fs==null)
			return;
		Vector v=new Vector();
		v=constructVector(_fs);
		attachFiles = new String[v.size()];
		v.copyInto(attachFiles);
	}
	public void setAttachFiles(String[] AttachFiles) {
		attachFiles = AttachFiles;
	};
	
	public void setMultipleEmail(boolean _me){
		multipleEmail = _me;
	};
	
	public void setHtml(String  url){
		html = url;
	};
	
	public void setCcEmailAddress(String[] _me){
		ccEmailAddress = _me;
	};
	
	public void setBccEmailAddress(String[] _me){
		bccEmailAddress = _me;
	};
	
	public void addBody(Object part){
		bodyPatrs.add(part);
	}
	
	/**
	 * Returns null, not an empty array, when nothing was added. Every object passed to addBody
	 * must be a MimeBodyPart, or copyInto throws ArrayStoreException.
	 */
	public MimeBodyPart[] getMimeBodyParts(){
		if(bodyPatrs.size()<1)
			return null;
		MimeBodyPart[] parts = new MimeBodyPart[bodyPatrs.size()];
		bodyPatrs.copyInto(parts);
		return parts;
	}
	
	/**
	 * Does nothing when no URL is set. Each call appends one more text/html part, so calling it
	 * twice adds the page twice.
	 */
	public void toHtmlContentBody() throws Exception { 
		if(getHtml()==null)
			return;
		URL u=new URL(getHtml());
		URLConnection conn = u.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.setUseCaches (false); 
		BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
		StringBuffer sb=new StringBuffer("");
		String s=null;
		try{
			// readLine drops line terminators, so the page lines are joined without breaks; the
			// bytes are decoded with the platform default charset.
			while((s=br.readLine())!=null){
				sb.append(s);
			}
		}finally{
			br.close();
		}
		
		MimeBodyPart part= new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(sb.toString(),"text/html")));
		addBody(part);
	}
	
	/**
	 * Addresses pass through the getters, so To is filtered again and a single blank CC, BCC or
	 * attachment entry becomes null. Body parts from addBody are not copied, so the clone starts
	 * with none.
	 */
	public ChannelObject _clone() {
		EmailObject obj = new EmailObject(getFromEmailAddress(),getToEmailAddress(),getCcEmailAddress(),getBccEmailAddress(),
				getSubject(),getMessage(),getAttachFiles());
		obj.setId(this.getId());
		obj.setFromEmailAddress(this.getFromEmailAddress());
		obj.setDataTags(this.getDataTags());
		obj.setStatus(this.getStatus());
		obj.setPriority(this.getPriority());
		obj.setTemplate(this.getTemplate());
		obj.setMultipleEmail(this.getMultipleEmail());
		obj.setHtml(this.getHtml());
		obj.setUserName(this.getUserName());
		obj.setPassword(this.getPassword());
		obj.seti18n(this.geti18n());
		obj.setEnc(this.getEnc());
		obj.setDatabaseCopy(this.getDatabaseCopy());
		obj.setTimeCreated(this.getTimeCreated());
		obj.setChannelType(this.getChannelType());
		obj.setRemarks(this.getRemarks());
		obj.setSender(this.getSender());
		obj.setUserId(this.getUserId());
		obj.setAttachFiles(this.getAttachFiles());
		return obj;
	}
	
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append(this.getId());
		sb.append(","+this.getFromEmailAddress());
		sb.append(","+this.getDataTags());
		sb.append(","+this.getStatus());
		sb.append(","+this.getPriority());
		sb.append(","+this.getTemplate());
		sb.append(","+this.getMultipleEmail());
		sb.append(","+this.getHtml());
		sb.append(","+this.getUserName());
		sb.append(","+this.getPassword());
		sb.append(","+this.geti18n());
		sb.append(","+this.getEnc());
		sb.append(","+this.getDatabaseCopy());
		sb.append(","+this.getTimeCreated());
		sb.append(","+this.getChannelType());
		sb.append(","+this.getRemarks());
		sb.append(","+this.getSender());
		sb.append(","+this.getUserId());
		// Appends the array's identity string, not its entries.
		sb.append(","+this.getAttachFiles());
		return sb.toString()+"\n";
	}

	/**
	 * obj must be an EmailObject, or the casts throw ClassCastException. Unlike _clone, this does
	 * not copy the database copy flag, creation time, channel type, remarks or user id, and the To
	 * list from obj is filtered again.
	 */
	public void fromObject(Object obj){
		setId(((EmailObject)obj).getId());
		setFromEmailAddress(((EmailObject)obj).getFromEmailAddress());
		setToEmailAddress(((EmailObject)obj).getToEmailAddress());	
		setCcEmailAddress(((EmailObject)obj).getCcEmailAddress());
		setBccEmailAddress(((EmailObject)obj).getBccEmailAddress());
		setSubject(((EmailObject)obj).getSubject());
		setMessage(((EmailObject)obj).getMessage());	
		setAttachFiles(((EmailObject)obj).getAttachFiles());
		setDataTags(((EmailObject)obj).getDataTags());
		setStatus(((EmailObject)obj).getStatus());
		setPriority(((EmailObject)obj).getPriority());
		setTemplate(((EmailObject)obj).getTemplate());
		setMultipleEmail(((EmailObject)obj).getMultipleEmail());
		setHtml(((EmailObject)obj).getHtml());
		setUserName(((EmailObject)obj).getUserName());
		setPassword(((EmailObject)obj).getPassword());
		seti18n(((EmailObject)obj).geti18n());
		setEnc(((EmailObject)obj).getEnc());
		setSender(((EmailObject)obj).getSender());
		
	}	
	public void setMailMessage(String message){
		this.setMessage(message);
	}
	
	public String getMailMessage(){		
		// Truncates to the first 512 characters.
		if(this.getMessage().length()>512){
			return this.getMessage().substring(0,512);
		}
		return this.getMessage();
	}
}
