package com.gallarel.engine.service.idgenerator;

import com.gallarel.engine.foundation.idgenerator.SequenceIdGenerator;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;

import java.sql.Connection;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IDGeneratorHelper {
  
    private static final Log log = LogFactory.getLog("MatrixLogic");
   
    /**
     * returns a random UUID; the sequence type and connection are not used
     */
    public static String getNextSeqNo(String sequenceType, Connection conn)throws Exception{
		// The 36-character result does not increase between calls, unlike the sequence-backed
		// methods below.
		return UUID.randomUUID().toString();
	   
   }
    /**
    * get the next sequence number from the sequence generator
    * 
    * @param sequenceType sequence type
    * @param conn connection to use
    * @return the next sequence number
    */
    public static String getNextSeqNoBySequence(String sequenceType, Connection conn)throws Exception{
    	log.debug("get next sequence by sequence been called");
   		return SequenceIdGenerator.getNextSequenceNo(sequenceType, conn);
    }
    
    /**
     * get the next sequence number through the IdGenerator service
     * 
     * @param sequenceType sequence type
     * @return the next sequence number
     * @throw Exception
     */
    public static synchronized String getNextSeqNoByDB(String sequenceType) throws Exception{
    	log.debug("get next sequence by db been called,the sequenceType is:"+sequenceType);
		ServiceRequest context = new ServiceRequest();
	    context.setModule("IdGenerator");
	    context.setService("GetNextSeqNo");
	    context.setInputParameter("SequenceType",sequenceType);
	    ServiceResponse response  = context.send();
	    // On failure, only the message is carried into a plain Exception. The original stack trace
	    // is printed only when debug logging is on.
	    if (response.isFailed()){
	    	log.debug("get next sequence no error:"+response.getWFException().getMessage());
	    	if(log.isDebugEnabled()){
		    	response.getWFException().printStackTrace();
		    }
	    	throw new Exception(response.getWFException().getMessage());
	    }
	    // The cast assumes the service stored a String under NextSeqNo.
	    String nextSeqNo = (String)response.getReturnData("NextSeqNo");
		return nextSeqNo;
    }
    
}
