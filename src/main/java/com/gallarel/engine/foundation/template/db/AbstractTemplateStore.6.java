package com.gallarel.engine.foundation.template.db;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.ace.ValueFromType;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivityAssignment;
import com.gallarel.template.object.activity.MultiActInsInfo;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.DeadLineType;
import com.gallarel.template.object.resource.DurationUnitType;
import com.gallarel.template.object.resource.DurationValueType;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.template.object.resource.ReceipientType;
import com.gallarel.template.object.resource.TimeOutPolicy;
import com.gallarel.template.object.resource.TransactionType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads template settings by template id through a connection the caller supplies. Each method
 * closes its own statement and result set but never the connection.
 */
public class AbstractTemplateStore   
{
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	 /***********************************************************************
	  * Retrieve the extended attributes of a template process or activity.
	  *@input ptid:template process id; used as the filter when it is set and not "0"
	  *@input atid:template activity id; used as the filter otherwise
	  *@input conn:Connection
	  ***********************************************************************/
	  public ExAttributesEle getTmplExAttrs(String ptid,String atid,Connection conn) throws SQLException
	  {
		  // Returns a new ExAttributesEle even when no row matches, so callers get empty fields
		  // rather than null. If several rows match, each overwrites the last, so the final row
		  // read wins.
		  PreparedStatement stmt = null;		
	      ResultSet rset = null;
	      ExAttributesEle exAttributes = new ExAttributesEle();
	      try{
			 String filter = null;
			 // A null, empty or "0" ptid makes the activity id the filter. The same test picks the
			 // value bound below, so both tests must change together or the wrong id is bound.
			 if(CommonUtil.isNullOrEmpty(ptid) || "0".equals(ptid))
			 {
				 filter = "ACTIVITY_TID = ? ";
			 }
			 else
			 {
				 filter = "PROCESS_TID = ? ";
			 }
			 StringBuffer sql = new StringBuffer();
			 sql.append("SELECT ");
			 // The three groups of eight columns (names, mappings, default values for A to H) are
			 // read by position below, so their order here must match the getString sequence.
			 sql.append("EXATTRANAME,EXATTRBNAME,EXATTRCNAME,EXATTRDNAME,EXATTRENAME,EXATTRFNAME,EXATTRGNAME,EXATTRHNAME,");
			 sql.append("EXATTRAMAPPING,EXATTRBMAPPING,EXATTRCMAPPING,EXATTRDMAPPING,EXATTREMAPPING,EXATTRFMAPPING,EXATTRGMAPPING,EXATTRHMAPPING,");
			 sql.append("EXATTRADFVALUE,EXATTRBDFVALUE,EXATTRCDFVALUE,EXATTRDDFVALUE,EXATTREDFVALUE,EXATTRFDFVALUE,EXATTRGDFVALUE,EXATTRHDFVALUE ");
			 // The getSchema() value is placed directly before the table name with no separator
			 // added.
			 sql.append(" FROM ")
				.append(getSchema())
				.append("WF_TMPL_EXTRS WHERE ")
				.append(filter);
			 if(sqlLog.isDebugEnabled())
			   {
				  sqlLog.debug(sql.toString());
			   }
			 stmt = conn.prepareStatement(sql.toString());
			 if(CommonUtil.isNullOrEmpty(ptid) || "0".equals(ptid))
			 {
			    stmt.setString(1,atid);
			 }
			 else
			 {
				 stmt.setString(1,ptid);
			 }
		
			 rset = stmt.executeQuery();
			 while(rset.next())
			 {
				 int i = 0;
				 String exAttrAName = rset.getString(++i);
				 String exAttrBName = rset.getString(++i);
				 String exAttrCName = rset.getString(++i);
				 String exAttrDName = rset.getString(++i);
				 String exAttrEName = rset.getString(++i);
				 String exAttrFName = rset.getString(++i);
				 String exAttrGName = rset.getString(++i);
				 String exAttrHName = rset.getString(++i);
				 String exAttrAMapping = rset.getString(++i);
				 String exAttrBMapping = rset.getString(++i);
				 String exAttrCMapping = rset.getString(++i);
				 String exAttrDMapping = rset.getString(++i);
				 String exAttrEMapping = rset.getString(++i);
				 String exAttrFMapping = rset.getString(++i);
				 String exAttrGMapping = rset.getString(++i);
				 String exAttrHMapping = rset.getString(++i);
				 String exAttrADFValue = rset.getString(++i);
				 String exAttrBDFValue = rset.getString(++i);
				 String exAttrCDFValue = rset.getString(++i);
				 String exAttrDDFValue = rset.getString(++i);
				 String exAttrEDFValue = rset.getString(++i);
				 String exAttrFDFValue = rset.getString(++i);
				 String exAttrGDFValue = rset.getString(++i);
				 String exAttrHDFValue = rset.getString(++i);
				 exAttributes.setExAttrAName(exAttrAName);
				 exAttributes.setExAttrBName(exAttrBName);
				 exAttributes.setExAttrCName(exAttrCName);
				 exAttributes.setExAttrDName(exAttrDName);
				 exAttributes.setExAttrEName(exAttrEName);
				 exAttributes.setExAttrFName(exAttrFName);
				 exAttributes.setExAttrGName(exAttrGName);
				 exAttributes.setExAttrHName(exAttrHName);
				 exAttributes.setExAttrAMapping(exAttrAMapping);
				 exAttributes.setExAttrBMapping(exAttrBMapping);
				 exAttributes.setExAttrCMapping(exAttrCMapping);
				 exAttributes.setExAttrDMapping(exAttrDMapping);
				 exAttributes.setExAttrEMapping(exAttrEMapping);
				 exAttributes.setExAttrFMapping(exAttrFMapping);
				 exAttributes.setExAttrGMapping(exAttrGMapping);
				 exAttributes.setExAttrHMapping(exAttrHMapping);
				 exAttributes.setExAttrADefaultValue(exAttrADFValue);
				 exAttributes.setExAttrBDefaultValue(exAttrBDFValue);
				 exAttributes.setExAttrCDefaultValue(exAttrCDFValue);
				 exAttributes.setExAttrDDefaultValue(exAttrDDFValue);
				 exAttributes.setExAttrEDefaultValue(exAttrEDFValue);
				 exAttributes.setExAttrFDefaultValue(exAttrFDFValue);
				 exAttributes.setExAttrGDefaultValue(exAttrGDFValue);
				 exAttributes.setExAttrHDefaultValue(exAttrHDFValue);
			 }	
			 return exAttributes;
		  }
		 catch(SQLException e){
			// The original exception is logged with its stack trace. The one thrown carries only
			// the ids in its message.
			e.printStackTrace();
			log.fatal("Unable to get the tmplate exattributes,ptid:" + ptid + ",atid:" + atid,e);
			throw new SQLException("Unable to get the tmplate exattributes,ptid:" + ptid + ",atid:" + atid);
		 }
		 finally{
		        try{if(rset!= null) rset.close();}catch(Exception e){}
		        try{if(stmt != null) stmt.close();}catch(Exception e){}
		 }	  
	 }

	/*****************************************************************************************************
	   * DB Operation Function
	   *******************************************************************************************************
	   *Load the assignments of an activity and set them on the activity
	   *@input activity:activity whose template id (ATID) selects the assignments
	   *@input conn:Connection
	   ******************************************************************************************************/
	    private void getActAssignments(Activity activity, Connection conn) throws SQLException
	    {

	    	// Replaces the activity's worker list with a fresh list, which is empty when the
	    	// activity has no assignment rows.
	    	log.debug("try to get activity assignments for atid#"+activity.getATID());
			
			PreparedStatement stmt = null;		
			ResultSet rs = null;

			try
			{
				StringBuffer sql = new StringBuffer();	
				sql.append("SELECT NAME, IS_INCLUDE, COMPONENT_ID, CONDITION2, CONDITION_TYPE, ACT_ASSIGN_VALUE,  ");
				sql.append("ACT_ASSIGN_ID, ASSIGN_TYPE, IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE,INCLUDE_SUBDEPS ");
				sql.append(" FROM ")
					.append(getSchema())
					.append("WF_TMPL_ACT_ASSIGNMENT WHERE ACTIVITY_TID = ? ");
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
				   {
					  sqlLog.debug(sql.toString());
				   }
				stmt.setString(1,activity.getATID());
				
				rs = stmt.executeQuery();
				List assignments = new ArrayList();
				ActivityAssignment assignment = null;
				while (rs.next())
				{
					int i = 0;
				    String name = rs.getString(++i);
				    // getInt returns 0 for a NULL column. A NULL flag or type therefore reads as
				    // 0, and the flags below become false. Only the value 1 counts as true.
				    int isInclude = rs.getInt(++i);
				    String componentId = rs.getString(++i);
				    String conditionValue = rs.getString(++i);
				    int conditionType = rs.getInt(++i);
				    String actAssignValue = rs.getString(++i);
				    String actAssignId = rs.getString(++i);
				    int assignType = rs.getInt(++i);
				    int isSetRole = rs.getInt(++i);
				    int roleType = rs.getInt(++i);
				    String roleValue = rs.getString(++i);
				    int isSetDep = rs.getInt(++i);
				    int depType = rs.getInt(++i);
				    String depValue = rs.getString(++i);
				    int includeSubDeps = rs.getInt(++i);

				    assignment = new ActivityAssignment();
				    assignment.setName(name);
					assignment.setInclude(isInclude == 1);
					assignment.setComponentId(componentId);
					if(conditionType != 0 && conditionValue != null)//有condition, 设置ACE
					{
						Condition condition = new BasicCondition();
						condition.setValue(conditionValue);
						condition.setType(ConditionType.valueToType(conditionType));
						assignment.setCondition(condition);
					}
					assignment.setActAssignId(actAssignId);
					assignment.setActAssignValue(actAssignValue);
					assignment.setAssignWorkerType(AssignTaskType.valueToType(assignType));
					assignment.setSelectRole(isSetRole == 1);
					assignment.setRoleFromType(ValueFromType.valueToType(roleType));
					assignment.setRoleValue(roleValue);
					assignment.setSelectDep(isSetDep == 1);
					assignment.setDepFromType(ValueFromType.valueToType(depType));
					assignment.setDepValue(depValue);
					assignment.setIncludeSubDep(includeSubDeps == 1);
					assignments.add(assignment);
				}		/*end of while*/
				activity.setAssignWorkers(assignments);
			}
			catch(SQLException e)
			{
				log.fatal("Unable to get activity assignments for atid#"+activity.getATID(),e);
				throw new SQLException("Unable to get activity assignments for atid#"+activity.getATID());
			}
			finally
			{
				try{if(rs!= null) rs.close();}catch(Exception e){}
				try{if(stmt != null) stmt.close();}catch(Exception e){}
			}
	    }

	    /**
	     * Appends one EscalationAction per row to the caller's list without clearing it. Rows must
	     * match both the process id and the activity id.
	     */
	    private void getEscalationActions(String ptid,String atid,List actions,Connection conn)
		throws SQLException
		{
			log.debug("try to get actions for ptid is: " + ptid + " atid is: " + atid);
			
			PreparedStatement stmt = null;		
			ResultSet rs = null;
			try
			{
				StringBuffer sql = new StringBuffer();	
				sql.append("SELECT ID, NAME, EVENT_TYPE, RELE_ACTION_ID, PRECONDITION, PRECONDITION_TYPE, DEADLINE_ID, TRANSACTION_TYPE ");
				sql.append(" FROM ")
					.append(getSchema())
					.append("WF_TMPL_ACTION WHERE PROCESS_TID = ? AND ACTIVITY_TID = ? ");
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
				   {
					  sqlLog.debug(sql.toString());
				   }
				stmt.setString(1,ptid);
				stmt.setString(2,atid);
				rs = stmt.executeQuery();
				EscalationAction action = null;
				while(rs.next())
				{
					String id = rs.getString(1);
					String name = rs.getString(2);
                    int eventType = rs.getInt(3);
                    String actionId = rs.getString(4);
					String preConditionValue = rs.getString(5);
					int conditionType = rs.getInt(6);
					String deadLineId = rs.getString(7);
					int transactionType = rs.getInt(8);

					action = new EscalationAction(id, name);
					action.setEventType(EventType.valueToType(eventType));
					action.setActionId(actionId);

					// A blank precondition or a type of 0 leaves the action without a
					// precondition.
					if(preConditionValue != null && preConditionValue.trim().length() > 0 && conditionType != 0)
					{
						Condition condition = new BasicCondition();
						condition.setValue(preConditionValue);
						condition.setType(ConditionType.valueToType(conditionType));
						action.setPreCondition(condition);
					}

					action.setTransactionType(TransactionType.valueToType(transactionType));

					if(deadLineId != null && deadLineId.trim().length() > 0)
					{
						// Runs a second query on the same connection while this result set is
						// still open, so the connection must allow that. getDeadLineInfo returns
						// null when the id has no row, which leaves the action's deadline null.
						DeadLineInfo info = getDeadLineInfo(deadLineId, conn);
						action.setDeadLineInfo(info);
					}

					actions.add(action);
				}

			}
			catch(SQLException e)
			{
				log.fatal("Unable to get actions for ptid is: " + ptid  + " atid is: " + atid,e);
				throw new SQLException("Unable to get actions for ptid is: " + ptid  + " atid is: " + atid);
			}
			finally
			{
				try{if(rs!= null) rs.close();}catch(Exception e){}
				try{if(stmt != null) stmt.close();}catch(Exception e){}
			}
		}


	    /**
	     * Appends one NotifyInfo per row to the caller's list without clearing it. Unlike
	     * escalation actions, the precondition text and type are set even when blank or 0.
	     */
	    private void getNotifyInfos(String ptid, String atid, List infos, Connection conn)
		throws SQLException
		{
						
			log.debug("try to get notify infos for ptid is: " + ptid + " atid is: " + atid);
			
			PreparedStatement stmt = null;		
			ResultSet rs = null;
			try
			{
				StringBuffer sql = new StringBuffer();	
				sql.append("SELECT ID, NAME, EVENT_TYPE, PRECONDITION, PRECONDITION_TYPE, RECEIPT_TYPE ");
			    sql.append(", IS_EMAIL, IS_SMS, IS_RTX, IS_MESSAGE, SUBJECT, CONTENT, ACT_ID, DEADLINE_ID");
				sql.append(" FROM ")
					.append(getSchema())
					.append("WF_TMPL_NOTIFY WHERE PROCESS_TID = ? AND ACTIVITY_TID = ? ");
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
				   {
					  sqlLog.debug(sql.toString());
				    }
				stmt.setString(1,ptid);
				stmt.setString(2,atid);
				rs = stmt.executeQuery();
				NotifyInfo info = null;
				while(rs.next())
				{
					int i = 0;
				    String id = rs.getString(++i);
					String name = rs.getString(++i);
					int eventType = rs.getInt(++i);
                    String preCondition = rs.getString(++i);
					int conditionType = rs.getInt(++i);
                    int receiptType = rs.getInt(++i);
					// These four flags are read in SELECT order: email, SMS, RTX, message. The
					// setters below use a different order, so match them by variable name, not
					// position.
					int isEmail = rs.getInt(++i);
					int isSMS = rs.getInt(++i);
					int isRTX = rs.getInt(++i);
					int isMsg = rs.getInt(++i);
					String subject = rs.getString(++i);
                    String content = rs.getString(++i);
					String actId = rs.getString(++i);
					String deadLineId = rs.getString(++i);

					info = new NotifyInfo(id, name);
					info.setEventType(EventType.valueToType(eventType));
					info.setPreCondition(preCondition);
					info.setPreConditionType(ConditionType.valueToType(conditionType));
                	info.setReceipientType(ReceipientType.valueToType(receiptType));
                	info.setIsEmailNotification(isEmail == 1);
                	info.setIsSMSNotification(isSMS == 1);
                	info.setIsMessageNotification(isMsg == 1);
                	info.setIsRTXNotification(isRTX == 1);
					info.setSubject(subject);
					info.setContent(content);
					info.setActId(actId);
					if(deadLineId != null && deadLineId.trim().length() > 0)
					{
						// As with escalation actions, this nested query runs while the outer
						// result set is open, and a missing deadline row yields null.
						DeadLineInfo deadLine = getDeadLineInfo(deadLineId, conn);
						info.setDeadLineInfo(deadLine);
					}
					infos.add(info);
				}

			}
			catch(SQLException e)
			{
				log.fatal("Unable to get notify infos for ptid is: " + ptid  + " atid is: " + atid,e);
				throw new SQLException("Unable to get notify infos for ptid is: " + ptid  + " atid is: " + atid);
			}
			finally
			{
				try{if(rs!= null) rs.close();}catch(Exception e){}
				try{if(stmt != null) stmt.close();}catch(Exception e){}
			}
		}


		// 获取多实例配置
	    private void getActMultiInsInfos(String ptid, String atid, List infos, Connection conn)
		throws SQLException
		{
						
			// Appends one MultiActInsInfo per row matching both ids; the list is not cleared
			// first.
			log.debug("try to get multi act inses for ptid is: " + ptid + " atid is: " + atid);
			
			PreparedStatement stmt = null;		
			ResultSet rs = null;
			try
			{
				StringBuffer sql = new StringBuffer();	
				sql.append("SELECT VARIABLE_ID, TOKEN ");
				sql.append(" FROM ")
					.append(getSchema())
					.append("WF_TMPL_ACT_MULTI_INS WHERE PROCESS_TID = ? AND ACTIVITY_TID = ? ");
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
				   {
					  sqlLog.debug(sql.toString());
				    }
				stmt.setString(1,ptid);
				stmt.setString(2,atid);
				rs = stmt.executeQuery();
				MultiActInsInfo info = null;
				while(rs.next())
				{
					String variableId = rs.getString(1);
					String token = rs.getString(2);

					info = new MultiActInsInfo();
					info.setVariableId(variableId);
					info.setToken(token);
					infos.add(info);
				}

			}
			catch(SQLException e)
			{
				log.fatal("Unable to get multi act inses for ptid is: " + ptid  + " atid is: " + atid,e);
				throw new SQLException("Unable to get multi act inses for ptid is: " + ptid  + " atid is: " + atid);
			}
			finally
			{
				try{if(rs!= null) rs.close();}catch(Exception e){}
				try{if(stmt != null) stmt.close();}catch(Exception e){}
			}
		}

	    /**
	     * Returns null when no row matches the id. With several rows, each replaces the previous
	     * one, so the last row wins.
	     */
	    private DeadLineInfo getDeadLineInfo(String deadlineTid,Connection conn) throws SQLException
		{
	        log.debug("try to get deadline of deadlineTid#"+deadlineTid);
			
			PreparedStatement stmt = null;		
			ResultSet rs = null;
			try
			{
				StringBuffer sql = new StringBuffer();	
				sql.append("SELECT IS_SET_DEADLINE, IS_SET_CALENDAR, CALENDAR_ID, VALUE_TYPE, DURATION_VALUE, UNIT_TYPE,");			        
				sql.append("POLICY_VALUE, DEADLINE_TYPE, VARIABLE_ID, DEADLINE_TYPE, VARIABLE_ID ");
				sql.append(" FROM ")
					.append(getSchema())
					.append("WF_TMPL_DEADLINE WHERE DEADLINE_ID = ? ");
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
				   {
					  sqlLog.debug(sql.toString());
					}
				stmt.setString(1,deadlineTid);

				rs = stmt.executeQuery();
				DeadLineInfo info = null;
				while(rs.next())
				{
				  int i = 0;
				   // Columns are read by position, so this sequence must follow the SELECT list. A
				   // NULL flag reads as 0 and is treated as false.
				   int isSetDeadLine = rs.getInt(++i);
				   int isSetCalendar = rs.getInt(++i);
				   String calendarId = rs.getString(++i);
				   int valueType = rs.getInt(++i);
				   String durationValue = rs.getString(++i);
				   int unitType = rs.getInt(++i);

				   int policyValue = rs.getInt(++i);
				   int deadLineType = rs.getInt(++i);
				   String variableId = rs.getString(++i);
	
					info = new DeadLineInfo();
					info.setCalendarId(calendarId);
					info.setValueType(DurationValueType.valueToType(valueType));
					info.setIsSetCalendar(isSetCalendar == 1);
					info.setIsSetDeadLine(isSetDeadLine == 1);
					info.setDurationValue(durationValue);
					info.setUnitType(DurationUnitType.valueToType(unitType));
				   info.setTimeoutPolicy(TimeOutPolicy.valueToType(policyValue));
					info.setDeadLineType(DeadLineType.valueToType(deadLineType));
					info.setVariableId(variableId);
				}
				return info;
			}
			catch(SQLException e)
			{
				log.fatal("Unable to get deadline of deadlineTid#"+deadlineTid,e);
				throw new SQLException("Unable to get deadline of deadlineTid#"+deadlineTid);
			}
			finally
			{
				try{if(rs!= null) rs.close();}catch(Exception e){}
				try{if(stmt != null) stmt.close();}catch(Exception e){}
			}
		}
	    
	   
}
