/*
 * Holds the settings of one application definition on top of the id and name kept by
 * AbstractWFElement. These are its type, location, input and output struct ids, two ids, a struct
 * flag, queue and messaging settings and a form name. Each setting is a plain field whose getter
 * and setter store and return it with no checks, so nothing ties one field to another.
 */
package com.gallarel.template.object.application;

import com.gallarel.template.object.AbstractWFElement;
import com.gallarel.template.object.resource.QueueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractApplication extends AbstractWFElement implements Application, Serializable{
    public AbstractApplication (String id, String name){
        super(id, name);
    }

    /**
     * Returns the stored list itself; there is no setter, so parameters are added through this
     * list.
     */
    public List getFormalParameters(){
        return formalParameters;
    }

    public ApplicationType getApplicationType(){
        return applicationType;
    }

    public void setApplicationType(ApplicationType applicationType){
        this.applicationType = applicationType;
    }

    public String getLocation(){
        return location;
    }

    public void setLocation(String location){
        this.location = location;
    }

    public String getInputStructDID() {
        return inputStructDID;
    }

    public void setInputStructDID(String inputStructDID) {
        this.inputStructDID = inputStructDID;
    }

    public String getOutputStructDID() {
        return outputStructDID;
    }

    public void setOutputStructDID(String outputStructDID) {
        this.outputStructDID = outputStructDID;
    }

    public String getTID() {
        return tid;
    }

    public void setTID(String tid) {
        this.tid = tid;
    }

    public String getPkgTID() {
        return pkgtid;
    }

    /**
     * Writes pkgtid, which is kept apart from the tid set by setTID.
     */
    public void setPkgTID(String tid) {
        this.pkgtid = tid;
    }

    /**
     * Read here and written by setSpecifiedStructFlag; false until set.
     */
    public boolean isSpecifiedStruct() {
        return isSpecifiedStruct;
    }

    public void setSpecifiedStructFlag(boolean specifiedStruct) {
        this.isSpecifiedStruct= specifiedStruct;
    }

        public QueueType getQueueType(){
            return queueType;
        }
        
        public void setQueueType(QueueType type){
            this.queueType = type;
        }
        
     public String getConnectionFactoryName(){
         return connectionFactory;
     }
     
     public void setConnectionFactoryName(String name){
         this.connectionFactory = name;
     }
     
        public String getQueueJndi()
        {
                return queueJndi;
        }

        public void setQueueJndi(String queueJndi)
        {
                this.queueJndi = queueJndi;
        }

        public String getMsgServer()
        {
                return msgServer;
        }
        
        public void setMsgServer(String msgServer)
        {
                this.msgServer = msgServer;
        }

		public void setFormName(String name)
		{
			this.formName = name;
		}

		public String getFormName()
		{
			return this.formName;
		}
     
    /**
     * Created with the object, so getFormalParameters never returns null.
     */
    private List formalParameters = new ArrayList();

    private ApplicationType applicationType;

    private String location;
    
    private String inputStructDID;
    private String outputStructDID;
    private String tid;
    private String pkgtid;
    private boolean isSpecifiedStruct;
    
    /**
     * These messaging settings and formName stay null until their setters are called.
     */
    private QueueType queueType;
    private String connectionFactory;
    private String queueJndi;
    private String msgServer;
    
    private String formName;
}
