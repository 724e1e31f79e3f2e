package com.gallarel.engine.foundation.template.db;

import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.template.process.DurationUnit;
import com.gallarel.api.template.process.ProcessTemplate;
import com.gallarel.engine.foundation.domain.ProcessTemplateVO;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.ActualParameterType;
import com.gallarel.template.object.datafield.BasicType;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.datafield.DataType;
import com.gallarel.template.object.datafield.DeclaredType;
import com.gallarel.template.object.datafield.Type;
import com.gallarel.template.object.process.BasicProcessHeader;
import com.gallarel.template.object.util.BasicDuration;
import com.gallarel.template.object.util.BasicTimeEstimation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps process template rows and their data fields and actual parameters onto template objects.
 * Every column is read by position, so the SELECT lists feeding these methods must keep the column
 * order the readers expect.
 */
public class AbstractTemplateStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	/**
	 * Flag columns count as set only when they equal exactly 1. Any other value, including 0 or
	 * SQL NULL read as 0, means the section is absent.
	 */
	private static int TRUE=1;
	/**
	 * getActualParameters filters on PROCESS_TID when type is 2 and on ACTIVITY_TID for any other
	 * value.
	 */
	private static int PROCESS=2;
	
	/**
	 * Reads only the row the cursor already points to and never calls next(). The caller must
	 * position the cursor first. The row has 36 columns: 1-4 ids and name, 5 header flag, 6-11
	 * header, 12 duration unit, 13 estimation flag, 14-16 estimation, 17 redefinable flag, 18-23
	 * redefinable header, 24-30 activity, struct and package ids, 31 version, 32 description
	 * expression, 33 publish date, 34-35 booleans, 36 deadline id.
	 */
	public ProcessTemplate getProcessTemplProxyFromResult(ResultSet rset,Connection conn) throws SQLException {
		if(log.isDebugEnabled()){
			log.debug("get Process Templ Proxy From Result");
		}
		ProcessTemplateVO process = null;
		BasicProcessHeader pHeader = null;
		try {
				int i = 0;
				i++;String processtid = rset.getString(i);
				i++;String processdid = rset.getString(i);
				i++;String processName = rset.getString(i);
				i++;String processDesc = rset.getString(i);
				
				//process header
				Date phCreated = null;
				String phDesc = null;
				String phLimit = null;
				int phPriority = 0;
				Date phValidFrom = null;
				Date phValidTo = null;
				i++;int isPHTrue=rset.getInt(i);
				if(isPHTrue == TRUE) {
					i++;phCreated = rset.getTimestamp(i);
					i++;phDesc = rset.getString(i);
					i++;phLimit=rset.getString(i);
					i++;phPriority = rset.getInt(i);
					i++;phValidFrom = rset.getTimestamp(i);
					i++;phValidTo = rset.getTimestamp(i);
				} else {
					// Skipping the six header columns keeps later positions aligned. The duration
					// unit stays at column 12 whether or not the header is present.
					i+=6;
				}
				
				// Read even when the header flag is unset, but applied only when a header is
				// built.
				i++;int durationUnit = rset.getInt(i);
				
				//Time estimation
				i++;int isTETrue = rset.getInt(i);
				String phWaitingTime = null;
				String phDuration = null;
				String phWorkingTime = null;
				if(isTETrue == TRUE) {
					i++;phWaitingTime = rset.getString(i);
					i++;phDuration = rset.getString(i);
					i++;phWorkingTime = rset.getString(i);
				} else {
					// Skips waiting time, duration and working time so the redefinable flag lands
					// on column 17.
					i+=3;
				}
				// Redefinable header
				String rhAuthor=null;
				String rhCodePage=null;
				String rhCountryKey=null;
				String rhResponsibles=null;
				int	  rhPubStatus=0;
				String rhVersion=null;
				i++;int isRHTrue = rset.getInt(i);
				if(isRHTrue == TRUE) {
					i++;rhAuthor= rset.getString(i);
					i++;rhCodePage=rset.getString(i);
					i++;rhCountryKey=rset.getString(i);
					i++;rhResponsibles=rset.getString(i);
					i++;rhPubStatus=rset.getInt(i);
					i++;rhVersion=rset.getString(i);
				} else {
					// Skips the six redefinable columns so the activity ids start at column 24.
					i+=6;
				}

				i++;String initialActTID= rset.getString(i);
				i++;String initialActDID= rset.getString(i);
				i++;String startActTID= rset.getString(i);
				i++;String startActDID= rset.getString(i);
				i++;String inputStructDID= rset.getString(i);
				i++;String outputStructDID= rset.getString(i);
				i++;String pkgtid=rset.getString(i);
				
				i++;int curVersion = rset.getInt(i);
				i++;String descXpression = rset.getString(i);
				i++;Timestamp publishDate = rset.getTimestamp(i);
				
				i++;int isKeepWIs = rset.getInt(i);
				i++;int isIncludeStart = rset.getInt(i);
				i++;String deadLineId = rset.getString(i);
				if( isPHTrue == TRUE) {
					pHeader = new BasicProcessHeader();				
					pHeader.setCreated( phCreated );
					pHeader.setDescription( phDesc );
				
					// A limit that is null or only whitespace leaves the header without a limit,
					// so BasicDuration never sees an empty string.
					if( (phLimit != null) && (phLimit.trim().length() > 0)) {
						pHeader.setLimit( new BasicDuration( phLimit ) );
					}
					pHeader.setPriority( phPriority );
					pHeader.setValidFrom(phValidFrom );
					pHeader.setValidTo( phValidTo );
					// Zero stands for no unit and leaves the header's duration unit unset.
					if( durationUnit!= 0) {
						pHeader.setDurationUnit( new DurationUnit( durationUnit ));
					}
				
					BasicTimeEstimation te = null;
					//set Time estimation
					if( isTETrue == TRUE) {
						te = new BasicTimeEstimation();
						if( (phWaitingTime != null) && (phWaitingTime.trim().length() > 0)) {
							te.setWaitingTime( new BasicDuration( phWaitingTime ));
						}
						if( (phWorkingTime != null) && (phWorkingTime.trim().length() > 0)) {
							te.setWorkingTime( new BasicDuration( phWorkingTime ));
						}
						if( (phDuration != null) && (phDuration.trim().length() > 0)) {
							te.setDuration( new BasicDuration( phDuration ));
						}
					
						pHeader.setTimeEstimation( te );
					}
				}
				//set redefinable header
				BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
				if(isRHTrue == TRUE) {
					redefinableHeader.setAuthor( rhAuthor );
					redefinableHeader.setCodepage( rhCodePage );
					redefinableHeader.setCountrykey( rhCountryKey );
					redefinableHeader.setResponsible( rhResponsibles );
					// Zero leaves the publication status unset.
					if( rhPubStatus != 0) {
						redefinableHeader.setPublicationStatus( new PublicationStatus( rhPubStatus ));
					}
					redefinableHeader.setVersion( rhVersion );
				}
				
				//set process definition
				process = new ProcessTemplateVO(processdid, processName);
				process.setProcessHeader(pHeader);
				process.setPTID(processtid);
				process.setDescription(processDesc);
				process.setRedefinableHeader(redefinableHeader);
				process.setInitialActivityTID(initialActTID);
				process.setInitialActivityDID(initialActDID);
				process.setStartActivityTID(startActTID);
				process.setStartActivityDID(startActDID);
				process.setInputStructDID(inputStructDID);
				process.setOutputStructDID(outputStructDID);
				process.setPackageTID(pkgtid);
				process.setPublishVersion(curVersion);
				process.setDescXpression(descXpression);
				process.setPublishDate(publishDate);
				// Only exactly 1 means true. Any other stored value reads as false.
				process.setKeepWIsAfterComplete(isKeepWIs == 1);
				process.setIncludeStartNode(isIncludeStart == 1);
				process.setDeadLineId(deadLineId);
		}
		catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get process from ResulSet", e);
			// The new exception carries only a message, so the original cause survives only in the
			// log.
			throw new SQLException("Unable to get process from ResultSet");
		}
		return process;
	}
	
	
	/**
	 * Walks every remaining row but keeps only the object built from the last one. It returns null
	 * when the result set has no rows. Unlike the proxy reader, it reads every column on each row
	 * regardless of the flags, so positions are fixed at the same 36-column layout.
	 */
	private ProcessTemplateVO getProcessTemplFromResult(ResultSet rset,Connection conn) throws SQLException {
		if(log.isDebugEnabled()){
			log.debug("get Process Templ From Result");
		}
		ProcessTemplateVO process = null;
		BasicProcessHeader pHeader = null;
		try {
			while (rset.next()) {
				int i = 0;
				i++;String processtid = rset.getString(i);
				i++;String processdid = rset.getString(i);
				i++;String processName = rset.getString(i);
				i++;String processDesc = rset.getString(i);
				
				//process header
				Date phCreated = null;
				String phDesc = null;
				String phLimit = null;
				int phPriority = 0;
				Date phValidFrom = null;
				Date phValidTo = null;
				i++;int isPHTrue=rset.getInt(i);
				i++;phCreated = rset.getTimestamp(i);
				i++;phDesc = rset.getString(i);
				i++;phLimit=rset.getString(i);
				i++;phPriority = rset.getInt(i);
				i++;phValidFrom = rset.getTimestamp(i);
				i++;phValidTo = rset.getTimestamp(i);
				
				i++;int durationUnit = rset.getInt(i);
				
				//Time estimation
				i++;int isTETrue = rset.getInt(i);
				String phWaitingTime = null;
				String phDuration = null;
				String phWorkingTime = null;
				i++;phWaitingTime = rset.getString(i);
				i++;phDuration = rset.getString(i);
				i++;phWorkingTime = rset.getString(i);
				
				// Redefinable header
				String rhAuthor=null;
				String rhCodePage=null;
				String rhCountryKey=null;
				String rhResponsibles=null;
				int	  rhPubStatus=0;
				String rhVersion=null;
				i++;int isRHTrue = rset.getInt(i);
				i++;rhAuthor= rset.getString(i);
				i++;rhCodePage=rset.getString(i);
				i++;rhCountryKey=rset.getString(i);
				i++;rhResponsibles=rset.getString(i);
				i++;rhPubStatus=rset.getInt(i);
				i++;rhVersion=rset.getString(i);
					
				i++;String initialActTID= rset.getString(i);
				i++;String initialActDID= rset.getString(i);
				i++;String startActTID= rset.getString(i);
				i++;String startActDID= rset.getString(i);
				i++;String inputStructDID= rset.getString(i);
				i++;String outputStructDID= rset.getString(i);
				i++;String pkgtid=rset.getString(i);
				
				// publish version column is read but not applied here
				i++;rset.getInt(i);
				i++;String descXpression = rset.getString(i);
				i++;Timestamp publishDate = rset.getTimestamp(i);
				
				i++;int isKeepWIs = rset.getInt(i);
				i++;int isIncludeStart = rset.getInt(i);
				i++;String deadLineId = rset.getString(i);
				if( isPHTrue == TRUE) {
					pHeader = new BasicProcessHeader();				
					pHeader.setCreated( phCreated );
					pHeader.setDescription( phDesc );
				
					if( (phLimit != null) && (phLimit.trim().length() > 0)) {
						pHeader.setLimit( new BasicDuration( phLimit ) );
					}
					pHeader.setPriority( phPriority );
					pHeader.setValidFrom(phValidFrom );
					pHeader.setValidTo( phValidTo );
					// The duration unit is set even when the stored value is 0.
					pHeader.setDurationUnit( new DurationUnit( durationUnit ));
				
					BasicTimeEstimation te = null;
					//set Time estimation
					if( isTETrue == TRUE) {
						te = new BasicTimeEstimation();
						if( (phWaitingTime != null) && (phWaitingTime.trim().length() > 0)) {
							te.setWaitingTime( new BasicDuration( phWaitingTime ));
						}
						if( (phWorkingTime != null) && (phWorkingTime.trim().length() > 0)) {
							te.setWorkingTime( new BasicDuration( phWorkingTime ));
						}
						if( (phDuration != null) && (phDuration.trim().length() > 0)) {
							te.setDuration( new BasicDuration( phDuration ));
						}
					
						pHeader.setTimeEstimation( te );
					}
				}
				//set redefinable header
				BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
				if(isRHTrue == TRUE) {
					redefinableHeader.setAuthor( rhAuthor );
					redefinableHeader.setCodepage( rhCodePage );
					redefinableHeader.setCountrykey( rhCountryKey );
					redefinableHeader.setResponsible( rhResponsibles );
					if( rhPubStatus != 0) {
						redefinableHeader.setPublicationStatus( new PublicationStatus( rhPubStatus ));
					}
					redefinableHeader.setVersion( rhVersion );
				}
				
				//set process definition
				process = new ProcessTemplateVO(processdid, processName);
				process.setPackageDID(processdid);
				process.setProcessHeader(pHeader);
				process.setPTID(processtid);
				process.setDescription(processDesc);
				process.setRedefinableHeader(redefinableHeader);
				process.setInitialActivityTID(initialActTID);
				process.setInitialActivityDID(initialActDID);
				process.setStartActivityTID(startActTID);
				process.setStartActivityDID(startActDID);
				process.setInputStructDID(inputStructDID);
				process.setOutputStructDID(outputStructDID);
				process.setPackageTID(pkgtid);
				process.setDescXpression(descXpression);
				process.setPublishDate(publishDate);
				process.setKeepWIsAfterComplete(isKeepWIs == 1);
				process.setIncludeStartNode(isIncludeStart == 1);
				process.setDeadLineId(deadLineId);
			}
		}
		catch (SQLException e) {
			log.fatal("Unable to get process from ResulSet", e);
			throw new SQLException("Unable to get process from ResultSet");
		}
		return process;
	}

	
	/**
	 * get Data Fields from wf_tmpl_data_field
	 * @param ptid
	 * @param dataFields
	 * @param conn
	 * @throws SQLException
	 */
	private void getDataFields(String ptid, List dataFields,Connection conn) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("get datafields for process#" + ptid);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			// The schema prefix is joined straight onto the table name, so it must either be empty
			// or end with its own separator.
			StringBuilder sql =new StringBuilder("SELECT DF_DID,MEMBER_NAME,DESCRIPTION,KIND,BASIC_TYPE,DECLARE_TYPE_DID,ARRAY_SIZE,DEFAULT_VALUE FROM ")
								.append(getSchema()).append("WF_TMPL_DATA_FIELD ")
								.append("WHERE PROCESS_TID = ? " );
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ptid);
			rset = stmt.executeQuery();
			DataField dataField = null;
			while (rset.next()) {
				String dfdid=rset.getString(1);
				String memberName = rset.getString(2);
				String desc=rset.getString(3);
				// Only kinds 1 and 2 are handled. For any other kind both type columns are skipped
				// and the field gets a DataType built from a null Type.
				int kind = rset.getInt(4); //1 BasicType &2 DeclaredType
				int  basicType=0;
				if( kind == 1) {
					basicType= rset.getInt(5);
				}
				String declaredId = null;
				if( kind == 2) {
					declaredId = rset.getString(6);
				}
				int arraySize = rset.getInt(7);
				// Column 8 is read and discarded.
				rset.getString(8);//default value for dataField,not used now
				//set DataType
				dataField= new DataField(dfdid,memberName, new DataType(kind));
				Type dataType= null;
				if( kind == 1) {
					dataType = BasicType.valueToType(basicType);
				}
				if( kind ==2) {
					dataType = new DeclaredType(declaredId);
				}
				dataField.setDataType( new DataType( dataType ));
				dataField.setLength( arraySize );
				dataField.setDescription(desc);
				
				dataFields.add(dataField);
			}
		
			// Closing here and then nulling the references stops the finally block from closing
			// the same objects a second time.
			if (rset != null)
				rset.close();
			rset = null;
			if (stmt != null)
				stmt.close();
			stmt = null;
		} catch (SQLException e) {
			log.fatal("Unable to find data fields for #" + ptid, e);
			// Only the message is rethrown. The underlying cause is kept in the log entry alone.
			throw new SQLException("Unable to find data fields for #"+ ptid);
		}finally{
			try{if (rset != null) rset.close();
				if (stmt != null) stmt.close();
			}
			catch (SQLException e1)   {
				e1.printStackTrace();
			}		
		}
	}//end getDataFields()
	
	
	/**
	 * Get actual parameters from wf_tmpl_actual_parameter
	 * @param tid
	 * @param type
	 * @param mode
	 * @param parameterHash
	 * @param conn
	 * @throws SQLException
	 */
	private void getActualParameters(String tid, int type,int mode, List parameterHash, Connection conn) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("get actualparameters for #" + tid);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			//if type = process, look for parameters of this process
			String sql = null;
			// Both queries differ only in the id column they filter on. The tid must be a process
			// id when type is 2 and an activity id otherwise.
			if( type == PROCESS) {
				sql = new StringBuilder("SELECT MEMEBER_NAME,DF_DID,DF_VALUE FROM ")
											.append(getSchema())
											.append("WF_TMPL_ACTUAL_PARAMETER ")
											.append("WHERE PROCESS_TID = ? AND IN_OUT_MODE = ? ").toString();
			} else { // if type = activity
				sql = new StringBuilder("SELECT MEMEBER_NAME,DF_DID,DF_VALUE FROM ")
										.append(getSchema())
										.append("WF_TMPL_ACTUAL_PARAMETER ")
										.append("WHERE ACTIVITY_TID = ? AND IN_OUT_MODE = ? ").toString();
			}
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tid);
			stmt.setInt(2,mode);
			rset = stmt.executeQuery();
			ActualParameter actualParameter = null;
			while (rset.next()) {
				// The first column is stored as the struct id of the parameter.
				String structDID = rset.getString(1);
				String dfDID = rset.getString(2);
				String defaultValue = rset.getString(3);
				//set actualParameter
				actualParameter = new ActualParameter( structDID, dfDID, ActualParameterType.valueToType( mode ));
				actualParameter.setDefaultValue(defaultValue);
				parameterHash.add(actualParameter);
			}
		
			// Nulling after the close keeps the finally block from closing these objects again.
			if (rset != null)
				rset.close();
			rset = null;
			if (stmt != null)
				stmt.close();
			stmt = null;
		} catch (SQLException e) {
			log.fatal("Unable to find Struct members for #" + tid  + " type:"+type, e);
			throw new SQLException("Unable to find Struct members for #"+ tid +" type:"+type);
		}finally{
			try{if (rset != null) rset.close();
				if (stmt != null) stmt.close();
			}
			catch (SQLException e1)   {
				e1.printStackTrace();
			}		
		}
	}
}
