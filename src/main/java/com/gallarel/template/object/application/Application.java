/*
 * Contract for an application definition as a workflow element. It declares getter and setter
 * pairs for the type, location, struct ids, ids, struct flag, queue settings and form name, and
 * AbstractApplication implements them.
 */
package com.gallarel.template.object.application;

import com.gallarel.template.object.WFElement;
import com.gallarel.template.object.resource.QueueType;

import java.util.List;

public interface Application extends WFElement{
    /**
     * AbstractApplication returns its stored list, so callers change the parameters through it.
     */
    public List getFormalParameters();

    public ApplicationType getApplicationType();

    public String getLocation();
    
    public void setApplicationType(ApplicationType applicationType);

    public void setLocation(String location);
    
    public String getInputStructDID();
    
    public void setInputStructDID(String inputStructDID);
    
    public String getOutputStructDID();
    
    public void setOutputStructDID(String outputStructDID);
    
    public String getTID();

    public void setTID(String tid);

    public String getPkgTID();

    public void setPkgTID(String tid);

    public boolean isSpecifiedStruct();

    /**
     * Pairs with isSpecifiedStruct above, despite the differing name.
     */
    public void setSpecifiedStructFlag(boolean specifiedStruct);
    
    public QueueType getQueueType();
    
    public void setQueueType(QueueType type);
    
    public String getConnectionFactoryName();
    
    public void setConnectionFactoryName(String name);
        
        public String getQueueJndi();
        public void setQueueJndi(String queueJndi);
        
        public String getMsgServer();
        public void setMsgServer(String msgServer);

	public void setFormName(String name);

	public String getFormName();
}
