/*
 * Answers GetNextSeqNo requests: handleRequest hands them to getNextSeqNoByType, which checks the
 * configured sequence type and either reads NEXTVAL of a database sequence or goes through
 * getNextSeqNoByDB. That path gives a random UUID unless the RDBMS is the POINTBASE type or the
 * requested type is SQ_WF_TMPL_POINTS, in which case getNextSeqNoByDB2 increments and reads a
 * WF_SEQUENCE row. A successful path puts the value under the NextSeqNo return key of a 200
 * response. Exceptions in the database paths are caught and returned as 412 responses rather than
 * thrown.
 */
package com.gallarel.engine.service.idgenerator;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.api.config.RDBMSType;

public class SeqIdGeneratorBean extends MFServiceBean {
    
    
    public String getName()
    {
        return "ActivityIns";
    }
    

    /**
     * Prefix for the table names in the SQL below. A configured schema such as WF becomes "WF.",
     * and a null or blank schema gives no prefix, so the bare table name is used.
     */
    protected String getSchema() {
        String schema = MFSystemProperties.getInstance().getSchema();
        if(schema !=null && schema.trim().length()>0){
            return schema+".";
        }
        
        return "";
    }
    
    /**
     * Only GetNextSeqNo is handled. Any other name yields a 402 response whose message is the
     * localized invalid-service text followed by the service name.
     */
    public ServiceResponse handleRequest(ServiceRequest request)
    {
        String service = request.getService();
        
        if (service.equals("GetNextSeqNo") )
        {
            return getNextSeqNoByType(request);
        }
        else 
        {
            return new ServiceResponse(402, MFMessage.getInstance().get("Common.InvalidService") + ": " + service);
        }
    }
    private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * The setting is compared, ignoring case, with "BySequence", the name SequenceType.toString
	 * gives BYSEQUENCE. Any other setting, "ByDB" included, falls through to getNextSeqNoByDB.
	 */
	public ServiceResponse getNextSeqNoByType(ServiceRequest request){
		if(MFSystemProperties.getInstance().getSequenceType().equalsIgnoreCase(SequenceType.BYSEQUENCE.toString())){
			return this.getNextSeqNoBySequence(request);
		}else{
			return this.getNextSeqNoByDB(request);
		}
	}

    public ServiceResponse getNextSeqNoByDB(ServiceRequest request){
    	ServiceResponse response = new ServiceResponse(200);
    	//RDBMS type 5 and SQ_WF_TMPL_POINTS take the number from WF_SEQUENCE, all others get a UUID
    	boolean ifbydb=false;
    	if(RDBMSType.POINTBASE_TYPE==MFSystemProperties.getInstance().getRDBMSType().getValue()){
    		ifbydb=true;
    	}
		String sequenceType = request.getInputParameterStr("SequenceType");
		if("SQ_WF_TMPL_POINTS".equals(sequenceType)){
			ifbydb=true;
		}
    	if(ifbydb){
    		return getNextSeqNoByDB2(request);
    	}else{
    		// The sequence type plays no part in this value, so these IDs are neither ordered nor
    		// padded.
    		response.setReturnData("NextSeqNo",UUID.randomUUID().toString());
    		return response;
    	}
	}
    /**
     * Increments the counter row for the requested type, then reads it back with its prefix and
     * total length. The update must come first so that the select sees the new number.
     */
    public ServiceResponse getNextSeqNoByDB2(ServiceRequest request){
        try
        {
            Connection con = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
                
        	                 
            try    
            {
               	String sequenceType = request.getInputParameterStr("SequenceType");
                con = getConnection();
				//update the sequence number                     
				String sql = "UPDATE "+getSchema()+"WF_SEQUENCE set SEQUENCE_NO = SEQUENCE_NO+1 where SEQUENCE_TYPE=?";
				log.debug("the sql is:"+sql+", the sequenceType is:"+sequenceType);
				ps = con.prepareStatement(sql);                                                  
				ps.setString(1, sequenceType);                                                                                                             
				int resultRows = ps.executeUpdate();
				// Zero updated rows means WF_SEQUENCE has no row for this type, so the method
				// returns 412 without selecting. The finally block still closes the statement and
				// the connection.
				if(resultRows<=0){
				    return new ServiceResponse(412, "Generate next sequence id of"+sequenceType+" error");
				}
			       // Closed here because ps is reassigned next, and the finally block only closes
			       // the statement ps refers to last.
			       ps.close();
				//get the sequence number
				String sql1 = "SELECT PREFIX,SEQUENCE_NO,LENGTH FROM "+getSchema()+"WF_SEQUENCE WHERE SEQUENCE_TYPE=? ";
				ps = con.prepareStatement(sql1);                                                  
				ps.setString(1, sequenceType);                                                                                         
				rs = ps.executeQuery();
				String nextSeqNo = "";
				String prefix = "";
				long seqNo = 0;
				int length = 0;
				// If several rows match, the last row read wins. With no row, prefix stays empty,
				// the number 0 and the length 0.
				while(rs.next())
				{
					prefix = rs.getString(1);
					seqNo = rs.getLong(2);
					length = rs.getInt(3);
				}
				String seqNoStr = new Long(seqNo).toString();
				if(prefix != null){
				    prefix = prefix.trim();
				}else{
				    prefix="";
				}
				// LENGTH is the width of the whole ID, so the prefix length is taken off to get
				// the digit width. Example: prefix WF, LENGTH 10 and SEQUENCE_NO 42 leave 8
				// digits, 00000042, giving WF00000042. A number wider than that is kept whole.
				length = length - prefix.trim().length();
				//if the sequence no is not enough,add '0'
				while(seqNoStr.trim().length()<length){
				    seqNoStr = "0" + seqNoStr;
				}
				nextSeqNo = prefix.trim()+seqNoStr;
				ServiceResponse response = new ServiceResponse(200);
				response.setReturnData("NextSeqNo",nextSeqNo);
				return response;
            }
            catch (Exception ee) 
            {
                log.fatal("getNextSeqNo error: " + ee.getMessage() );
                if(log.isDebugEnabled()){
                    ee.printStackTrace();
                }
                throw ee;
            } 
            finally {                
            
                if (rs != null) {
					rs.close();
				}
				
				if (ps != null){
					ps.close();
				}
				// Closed only when EngineUtil.isGetConnByRequest is false. Otherwise the
				// connection stays open after this method returns.
				if(!EngineUtil.isGetConnByRequest() && con != null){
				    con.close();
				}
            }
        }
        catch (Exception e) 
        {
            if(log.isDebugEnabled()){
                e.printStackTrace();
            }
            // Exceptions rethrown from the inner catch end here, so the caller gets a 412 response
            // carrying the localized internal-error text and the exception.
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }
    
    /**
     * get the next sequence number by sequence
     * 
     * @param request request holding the SequenceType parameter
     */
    public ServiceResponse getNextSeqNoBySequence(ServiceRequest request){
        
        try
        {
            Connection con = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
                
                                 
            try    
            {
                // A null SequenceType fails at trim with a NullPointerException. Like the
                // IllegalArgumentException below, it passes through both catch blocks into a 412
                // response.
                String sequenceType = request.getInputParameterStr("SequenceType");
                //the sequence name becomes part of the SQL text, so only plain identifiers are accepted
                if (!sequenceType.trim().matches("[A-Za-z0-9_$#.]+")) {
                    throw new IllegalArgumentException("Invalid sequence name: " + sequenceType);
                }
                con = getConnection();
                                                                                                        
                // Uses the same trimmed name the pattern tested. For example, SQ_WF_REQUEST gives
                // SELECT SQ_WF_REQUEST.NEXTVAL FROM DUAL.
                String sql = "SELECT "+sequenceType.trim()+".NEXTVAL FROM DUAL";
               
                ps = con.prepareStatement(sql);                                                  
                                                                                                        
                rs = ps.executeQuery();
                long seqNo = 0;
                // Digits are padded to the fixed width of 15: a NEXTVAL of 42 becomes
                // 000000000000042, and with no row returned the result is fifteen zeros.
                int length = SequenceConstants.length;
                while(rs.next())
                {
                    seqNo = rs.getLong(1);
                }
                String seqNoStr = new Long(seqNo).toString();
               
                
                //if the sequence no is not enough,add '0'
                while(seqNoStr.trim().length()<length){
                    seqNoStr = "0" + seqNoStr;
                }
              
                ServiceResponse response = new ServiceResponse(200);
                response.setReturnData("NextSeqNo",seqNoStr);
                
                if (rs != null) {
                    rs.close();
                }
                
                if (ps != null){
                    ps.close();
                }
               
                // Nulling both after closing keeps the finally block from closing them a second
                // time.
                rs = null;
                ps = null;
                
                return response;
            }
            catch (Exception ee) 
            {
                log.fatal("getNextSeqNo error: " + ee.getMessage() );
                if(log.isDebugEnabled()){
                    ee.printStackTrace();
                }
                throw ee;
            } 
            finally {                                        
                if (rs != null) {
                    rs.close();
                }
                
                if (ps != null){
                    ps.close();
                }
                if(!EngineUtil.isGetConnByRequest() && con != null){
                    con.close();
                }
            }
        }
        catch (Exception e) 
        {
            if(log.isDebugEnabled()){
                e.printStackTrace();
            }
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }
}
