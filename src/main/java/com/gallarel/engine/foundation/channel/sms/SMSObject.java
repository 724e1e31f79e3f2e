/*
 * Carries SMS recipients as a number array and a network array on top of the shared ChannelObject
 * fields. The receiver string is another view of the number array, and setting one replaces the
 * other. _clone and fromObject copy a chosen subset of fields, and the arrays go across by
 * reference, not as copies.
 */
package com.gallarel.engine.foundation.channel.sms;

import com.gallarel.engine.foundation.channel.ChannelObject;

import java.util.Vector;

/**
 * The SMSObject is a subclass of ChannelObject
 * 
 *
 */
public class SMSObject extends ChannelObject
{

    /**
     * Default network list used when a constructor does not supply one.
     */
    private String network[] = 
            {
        "SH"
    };
    private String number[] = null;
    private String fileName = "";
    private long callTime = 0;
    private String from = "";
    private String receiver = "";


    /**
     * Both constructors mark the channel type as "SMS".
     */
    public SMSObject(){
    	this.setChannelType("SMS");
    }
    
    public SMSObject(String number[], String network[]){
    	this.setChannelType("SMS");
        this.network = network;
        this.number = number;
    }

    public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}


	/**
	 * Joins the numbers with ";", so {"111", "222"} gives "111;222"; a null array gives an empty
	 * string.
	 */
	public String getReceiver() {
		StringBuffer sb = new StringBuffer();
		if(number!=null)
		{
			for(int i = 0;i<number.length;i++)
			{
				if(sb.length()>0)
					sb.append(";");
				sb.append(number[i]);
			}
			
		}
		return sb.toString();
	}

	/**
	 * A null receiver leaves the numbers unchanged; otherwise the number array is rebuilt, in
	 * order, from the Vector that constructVector makes.
	 */
	public void setReceiver(String receiver) {
		if(receiver == null) return;
		Vector v = new Vector();
		v = constructVector(receiver);
        number = new String[v.size()];
        v.copyInto(number);		
	}

	public String getFilename(){
		return fileName;
	}
	public String[] getNumber(){
		return number; 
	}
	
	public String[] getNetwork(){
		return network;
	}
	
	public long getCallTime(){
		return callTime;
	}
	
	public void setFileName(String file){
		fileName=file;
	}
	
	public void setNumber(String number[]){
		this.number=number;
	}
	
	public void setNetwork(String network[]){
		this.network=network;
	}
	
	public void setCallTime(long time){
		callTime=time;
	}
		
	/**
	 * The new object shares this object's number and network arrays. fileName, callTime, from and
	 * subject are not copied.
	 */
	public ChannelObject _clone() {
		SMSObject obj = new SMSObject(this.getNumber(), this.getNetwork());
		obj.setId(this.getId());
		obj.setDataTags(this.getDataTags());
		obj.setStatus(this.getStatus());
		obj.setPriority(this.getPriority());
		obj.setTemplate(this.getTemplate());
		obj.setSender(this.getSender());
		obj.setMessage(this.getMessage());
		obj.seti18n(this.geti18n());
		obj.setEnc(this.getEnc());
	
		obj.setNetwork(this.getNetwork());
		obj.setTimeCreated(this.getTimeCreated());
		obj.setChannelType(this.getChannelType());
		obj.setRemarks(this.getRemarks());
		obj.setUserId(this.getUserId());
		return obj;
	}
	
    /**
     * Comma-separated values with a trailing newline; the numbers and network are left out.
     */
    public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(this.getId());
		sb.append("," + this.getDataTags());
		sb.append("," + this.getStatus());
		sb.append("," + this.getPriority());
		sb.append("," + this.getTemplate());
		sb.append("," + this.getUserName());
		sb.append("," + this.getPassword());

		sb.append("," + this.geti18n());
		sb.append("," + this.getEnc());
		sb.append("," + this.getDatabaseCopy());
		sb.append("," + this.getTimeCreated());
		sb.append("," + this.getChannelType());
		sb.append("," + this.getRemarks());
		sb.append("," + this.getSender());
		sb.append("," + this.getUserId());
		return sb.toString()+"\n";
    }
    /**
     * Non-SMSObject arguments are ignored. Only the listed fields are copied, and the arrays are
     * shared, not duplicated.
     */
    public void fromObject(Object obj){
        if(!( obj instanceof SMSObject )){
			return;
        }
        this.setId(((SMSObject)obj).getId());
    	this.setNumber(((SMSObject)obj).getNumber());
    	this.setNetwork(((SMSObject)obj).getNetwork());
    	this.setDataTags(((SMSObject)obj).getDataTags());
    	this.setStatus(((SMSObject)obj).getStatus());
    	this.setPriority(((SMSObject)obj).getPriority());
    	this.setTemplate(((SMSObject)obj).getTemplate());
    	this.setSender(((SMSObject)obj).getSender());
    	this.setMessage(((SMSObject)obj).getMessage());
    	this.seti18n(((SMSObject)obj).geti18n());
    	this.setEnc(((SMSObject)obj).getEnc());
    	this.setId(((SMSObject)obj).getId());    	
    }
    public void setSmsMessage(String message){
    	super.setMessage(message);
    	
    }
    public String getSmsMessage(){
        	// Truncates to 512 characters, so a 600-character message returns its first 512.
        	if(super.getMessage().length()>512) return super.getMessage().substring(0,512);
        	else return super.getMessage();
    	}
}
