package com.gallarel.engine.foundation.idgenerator;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class used to generate a single ID by a database sequence.
 * <p>
 */
public class SequenceIdGenerator {

    private final static Log log = LogFactory.getLog("MatrixLogic");
    private final static Log sqlLog = LogFactory.getLog("MatrixSQL");
    /**
     * Generate a sequence number according to the sequence type.
     * 
     * @param sequenceType
     *            String, the sequence name, e.g. one of the
     *            SequenceConstants sequence names.
     * @param con
     *            Connection, the DB connection to operate the DB.
     * @return String, the sequence number, left-padded with zeros.
     * @throws Exception
     */
    public static String getNextSequenceNo(String sequenceType, Connection con) throws Exception {
    	
    	log.debug(" getNextSequenceNo been called, the sequenceType is:" + sequenceType);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "";
            // The SQL form depends on the RDBMS type: 1 for Oracle, 2 for DB2, and 6 for the
            // NEXTVAL('name') function form. sequenceType is trimmed and inserted into the SQL
            // text, so it must be a plain sequence name such as those in SequenceConstants.
            if(RDBMSType.ORACLE_TYPE == MFSystemProperties.getInstance().getRDBMSType().getValue()){//Oracle
            	sql = "SELECT " + sequenceType.trim() + ".NEXTVAL FROM DUAL";
            }
            if(RDBMSType.DB2_TYPE == MFSystemProperties.getInstance().getRDBMSType().getValue()){//DB2
            	sql = "VALUES NEXTVAL FOR "+ sequenceType.trim();
            }
            if(RDBMSType.KINGBASE_TYPE == MFSystemProperties.getInstance().getRDBMSType().getValue()){
            	sql = "SELECT NEXTVAL('" + sequenceType.trim() + "')";
            }
			
            ps = con.prepareStatement(sql);
            rs = ps.executeQuery();
         
            
            long seqNo = 0;
            int length = SequenceConstants.length;  //15
            
            // The last row read wins. If there are no rows, seqNo stays 0.
            while (rs.next()) {
                seqNo = rs.getLong(1);
            }
            
            String seqNoStr = seqNo+"";
            
            // Example: 42 becomes thirteen zeros followed by "42", 15 characters in all.
            while(seqNoStr.trim().length() < length){
            	seqNoStr = "0" + seqNoStr;
            }
            
            log.debug(" the seqNoStr is:" + seqNoStr);

            // Both are nulled after closing so the finally block does not close them a second
            // time.
            if (rs != null) {
                rs.close();
            }
            rs = null;

            if (ps != null) {
                ps.close();
            }
            ps = null;
            
            return seqNoStr;
        } catch (Exception e) {
        	log.fatal("getNextSeqNo error: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
    }
}
