package com.gallarel.template.storage.db;

import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.datafield.ActualParameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes package template rows through the caller's JDBC connection. Each insert uses a fresh
 * prepared statement that is closed before the method returns.
 */
public class AbstractTemplateStore implements PackageTemplateStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	/******************************************
	 * 	create the activity template together with its extended attributes,
	 * 	assignments, escalations, multi-instance infos, notifies and actual parameters
	 */
	private String createActivityTmplTmpl(boolean isCustom,WorkflowPackage pkg,Activity activity,Connection conn,String pkgtid,int insideType) throws SQLException {
		PreparedStatement stmt=null;
		try {
			log.debug("create new Activity: : "+activity.getName()+",pkgtid is:"+pkgtid);
			//create new activity
			String newActTid=IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_ACTIVITY",conn);
			// Custom templates get a "c_" prefix on the generated ID. Every child row below is
			// keyed by this prefixed value, so the prefix must be applied before any of them are
			// written.
			if(isCustom){
				newActTid="c_"+newActTid;
			}
			//create ExAttributesEle
			createTmplExAtts(isCustom,activity.getExAttributesEle(),pkgtid,"0",newActTid,conn);
			//create activity's assignworker
			createActAssignments(isCustom,activity.getAssignWorkers(),conn,pkgtid,activity.getPTID(),newActTid);
			//create activity escalation 
			createEscalationActions(isCustom,activity.getEscalationActions(),conn,pkgtid,"0",newActTid);
			//create multiInstance info
			createActMultiInsInfos(isCustom,activity.getMultiInsInfos(),conn,pkgtid,activity.getPTID(),newActTid);
			//create activity notify
			createNotifyInfos(isCustom,activity.getNotifyInfos(),conn,pkgtid,"0",newActTid);
			//create activity user defined ex values
			createTmplUserDefinedExValue(isCustom,pkgtid,newActTid,"activity",activity.getUserDefinedExValueMap(),conn);
			
			// The deadline row is created first so that its ID is on the activity when DEADLINE_ID
			// is bound further down. Moving this after the insert would store the old or null ID.
			if(activity.getDeadLineInfo()!=null){
				String deadLineId=createDeadlineInfo(isCustom,activity.getDeadLineInfo(),conn);
				activity.setDeadLineId(deadLineId);
			}
			//create activity insert script
			StringBuffer sql=new StringBuffer();
			// getSchema() is joined directly to the table name, so it must carry its own trailing
			// separator.
			sql.append("INSERT INTO  "+getSchema()+"WF_TMPL_ACTIVITY_TMPL(");
		    sql.append("ACTIVITY_TID,PACKAGE_TID,PROCESS_TID,BLOCK_TID,BLOCK_DID,INSIDE_TYPE,ACTIVITY_DID,");
			sql.append("ACTIVITY_NAME,ACTIVITY_DESCRIPTION,LIMIT2,START_MODE,FINISH_MODE,PRIORITY,");
			sql.append("ICON,DOCUMENTATION,ACTIVITY_TYPE,IS_START,IS_START_BY_CREATOR,IS_END,ACTIVITY_REF_DID,");
			sql.append("BLOCK_INITIAL_DID,IMPLEMENTATION_TYPE,TOOL_DID,ASSIST_DID,VIEW_DID,TOOL_DESCRIPTION,TOOL_TYPE,SUBFLOW_DID,SUBFLOW_TID,SUBFLOW_NAME,");
			sql.append("SUBFLOW_EXECUTION,IS_SI_TRUE,SI_COST,SI_INSTANTIATION,IS_TIMEESTIMATION_TURE,");
			sql.append("SI_DUARATION,SI_WAITING_TIME,SI_WORKING_TIME,");
			sql.append("IS_TRANSITIONREF_TRUE,TRANSITIONREF_NAME,TRANSITIONREF_TYPE,DESC_EXPRESSION,XPOS,YPOS,");
			sql.append("HEIGHT,WIDTH,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,ROUTE_TYPE,");
			sql.append("PROGRAM_TYPE,IS_KEEP_TASKS, IS_SIGNLE_ACT_INS,IS_RELE_CONTAINER_DL,ASSIGN_TYPE, PULL_TYPE, PUSH_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID, ");
			sql.append("PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE, ");
			sql.append("IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,AUTH_ITEM_ID,AUTH_ITEM_NAME,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
			// Binding is purely positional across 76 placeholders. Every branch below must bind
			// exactly as many parameters as the branch it replaces, and in the column order above.
			// One missing or extra set shifts every later column.
			int i=0;
			stmt.setString(++i, newActTid);//activityTmplID
			stmt.setString(++i, pkgtid);//pkgTmplID
			stmt.setString(++i, activity.getPTID());//workflowProcessTmplID
			stmt.setString(++i, activity.getBTID());//BlockActivityTmplID
			stmt.setString(++i, activity.getBDID());//BlockActivityDID
			stmt.setInt(++i, insideType);
			
			stmt.setString(++i, activity.getId());//activityDID
			stmt.setString(++i, activity.getName());//activity name
			stmt.setString(++i, activity.getDescription());//activity Description
			// The limit is stored through toString(), so it is read back as text.
			if(activity.getLimit()!=null)
				stmt.setString(++i, activity.getLimit().toString());//limit
			else
				stmt.setString(++i, null);//limit
			// Start mode, finish mode, activity type and component type are dereferenced without
			// null checks. A null here raises a NullPointerException, which the generic handler
			// below turns into an SQLException.
			stmt.setInt(++i, activity.getStartMode().getValue());//StartMode
			stmt.setInt(++i, activity.getFinishMode().getValue());//FinishMode
			stmt.setInt(++i, activity.getPriority());//Priority
			stmt.setString(++i, activity.getIcon());//Icon
			stmt.setString(++i, activity.getDocumentation());//Documentation		
			stmt.setInt(++i, activity.getActivityType().getValue() );//ActivityType
			if(activity.isStart()) stmt.setInt(++i, 1);//IsStart
			else stmt.setInt(++i, 0);
			if(activity.isStartByCreator()) stmt.setInt(++i, 1);
			else stmt.setInt(++i, 0);
			if(activity.isEnd())  stmt.setInt(++i, 1);//IsEnd
			else stmt.setInt(++i, 0);
			// This branch binds 2 parameters in both arms: BLOCK_INITIAL_DID and ACTIVITY_REF_DID,
			// in column order.
			if(activity.getActivityType().getValue()==2){//Activity type=2(block activity )BlockActivityTmplRef ,BlockActivityIinitalActivityTmplRef			
				stmt.setString(++i, activity.getBlockActivity().getActivitySetRef());//ActivitySetRef=BlockActivityTmplRef
				stmt.setString(++i, activity.getBlockActivity().getInitialActivityDID());//BlockInitialId
			}else {
				stmt.setString(++i, null);//block activity type	BlockActivityTmplRef
			    stmt.setString(++i, null);//BlockActivityIinitalActivityTmplRef
			}
			
			//Activity type=3(Implementation activity)ActivityType ImplementationType	ToolDID	AssistID	ViewID	ToolDescription	ToolType	SubflowDID	SubflowName	SubflowExecution
			if(activity.getActivityType().getValue()==3){
				stmt.setInt(++i, activity.getImplementationType().getValue());
				if(activity.getImplementationType().getValue()==2){
					stmt.setString(++i,((Tool)activity.getImplementation()).getDID() );
					stmt.setString(++i, activity.getAssistAppDID());
					stmt.setString(++i, activity.getViewAppDID());
					stmt.setString(++i, ((Tool)activity.getImplementation()).getDescription());
					if(((Tool)activity.getImplementation()).getToolType()!=null)
						stmt.setInt(++i, ((Tool)activity.getImplementation()).getToolType().getValue());
					else
						stmt.setInt(++i, 0);
				}
				else {//set null value to column
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setInt(++i, 0);
				}
				if(activity.getImplementationType().getValue()==3){
						stmt.setString(++i,((SubFlow)activity.getImplementation()).getDID() );
						stmt.setString(++i, ((SubFlow)activity.getImplementation()).getTID());
						stmt.setString(++i, ((SubFlow)activity.getImplementation()).getName());
						if(((SubFlow)activity.getImplementation()).getExecution()!=null)
							stmt.setInt(++i, ((SubFlow)activity.getImplementation()).getExecution().getValue());
						else
							stmt.setInt(++i, 0);
				}
				else {//set null value to column
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setInt(++i, 0);
				}
			}
			else{
				stmt.setInt(++i, 0);
				stmt.setString(++i,null );
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
				stmt.setString(++i,null );
				stmt.setString(++i, null);
				stmt.setString(++i,null );
				stmt.setInt(++i, 0);
			}
		
			//SIInstantiation	SICost	IsTimeEstimationTrue	TimeEstimationDef
			if(activity.getSimulationInformation()==null){
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
				stmt.setInt(++i, 0);
				
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
			}
			else{
				stmt.setInt(++i, 1);
				stmt.setString(++i, activity.getSimulationInformation().getCost());
				stmt.setInt(++i, activity.getSimulationInformation().getInstantiationType().getValue());
				if(activity.getSimulationInformation().getTimeEstimation()==null){
					stmt.setInt(++i, 0);//is timeestimation true
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
				}
				else{
	    			stmt.setInt(++i, 1);//is timeestimation true
	    			if(activity.getSimulationInformation().getTimeEstimation().getDuration()!=null)
	    				stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getDuration().toString());
	    			else
	    				stmt.setString(++i, null);
	    			if(activity.getSimulationInformation().getTimeEstimation().getWaitingTime()!=null)
	    				stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getWaitingTime().toString() );
	    			else
	    				stmt.setString(++i, null );
	    			if(activity.getSimulationInformation().getTimeEstimation().getWorkingTime()!=null)
	    				stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getWorkingTime().toString());
	    			else
	    				stmt.setString(++i, null);
				}
			}
				
				
			//TransitionRestriction  TRJoinsType TRSplitType
			if(activity.getTransitionRestriction()!=null){
				stmt.setInt(++i, 1);//is transitionrestriction true
				String trName="";
				int trType=0;
				if(activity.getTransitionRestriction().getJoin()!=null){
					trName="Join";
					trType=activity.getTransitionRestriction().getJoin().getType().getValue();
				}
				if(activity.getTransitionRestriction().getSplit()!=null){
					trName="Split";
					trType=activity.getTransitionRestriction().getSplit().getType().getValue();
				}
				stmt.setString(++i, trName);
				stmt.setInt(++i, trType);
			}
			else {
				stmt.setInt(++i, 0);//is transitionrestriction true
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}
			stmt.setString(++i, activity.getDescXpression() );		
			// Position and size are bound as longs.
			stmt.setLong(++i, activity.getXPOS());
			stmt.setLong(++i, activity.getYPOS());
			stmt.setLong(++i, activity.getHeight());
			stmt.setLong(++i, activity.getWidth());			
			stmt.setString(++i, activity.getInputStructDID());
			stmt.setString(++i, activity.getOutputStructDID());
			if(activity.getRouteType()!=null)
				stmt.setInt(++i, activity.getRouteType().getValue());
			else
                 stmt.setInt(++i, 0);
			// The component type is written to the PROGRAM_TYPE column.
			stmt.setInt(++i, activity.getComponentType().getValue());
			
			stmt.setInt(++i, activity.getKeepTasksFlag()?1:0);
			stmt.setInt(++i, activity.getSingleAvailableActInsFlag()?1:0);
			stmt.setInt(++i,activity.isReleContainerDeadline()?1:0);
			// When these are unset, the fallbacks are 2 for task creation, 2 for pull and 1 for
			// push. The push default differs from the other two.
			if(activity.getTaskCreationType()!=null)
				stmt.setInt(++i,activity.getTaskCreationType().getValue());
			else
				stmt.setInt(++i,2);
			if(activity.getPullTaskType()!=null)
				stmt.setInt(++i,activity.getPullTaskType().getValue());
			else
				stmt.setInt(++i,2);
			if(activity.getPushTaskType()!=null)
				stmt.setInt(++i,activity.getPushTaskType().getValue());
			else
				stmt.setInt(++i,1);
			
			stmt.setInt(++i, activity.getUserDefinedFlag()?1:0);
			
			stmt.setString(++i, activity.getDeadLineId());
			
			// Each of the three conditions binds a value and a type. A missing condition or a
			// missing type stores a null value and 0.
			Condition preCondition=activity.getPreCondition();
			if(preCondition!=null){
				stmt.setString(++i, preCondition.getValue());
				if(preCondition.getType()!=null)
					stmt.setInt(++i, preCondition.getType().getValue());
				else
					stmt.setInt(++i,0);
			}else{
				stmt.setString(++i, null);
				stmt.setInt(++i,0);
			}
			Condition postCondition=activity.getPostCondition();
			if(postCondition!=null){
				stmt.setString(++i, postCondition.getValue());
				if(postCondition.getType()!=null)
					stmt.setInt(++i, postCondition.getType().getValue());
				else
					stmt.setInt(++i,0);
			}else{
				stmt.setString(++i, null);
				stmt.setInt(++i,0);
			}
			
			Condition terminateCondition=activity.getTerminateMultiCondition();
			if(terminateCondition!=null){
				stmt.setString(++i, terminateCondition.getValue());
				if(terminateCondition.getType()!=null)
					stmt.setInt(++i, terminateCondition.getType().getValue());
				else
					stmt.setInt(++i,0);
			}else{
				stmt.setString(++i, null);
				stmt.setInt(++i,0);
			}
			
			stmt.setInt(++i,activity.isSubstituteEnable()?1:0);
			stmt.setInt(++i,activity.isTransferEnable()?1:0);
			stmt.setInt(++i,activity.isJumpEnable()?1:0);
			stmt.setInt(++i,activity.isAssistEnable()?1:0);
			stmt.setInt(++i,activity.isViewEnable()?1:0);
			stmt.setInt(++i,activity.isWithdrawEnable()?1:0);
			stmt.setInt(++i,activity.isGobackEnable()?1:0);
			stmt.setString(++i,activity.getAuthItemId());
			stmt.setString(++i,activity.getAuthItemName());
			stmt.setInt(++i,activity.isProcessPass()?1:0);
			
			stmt.setInt(++i,activity.isArchiveFlag()?1:0);
			
			stmt.setInt(++i,activity.isReadOnly()?1:0);
			stmt.executeUpdate();
			// The statement is closed here and again in finally. A second close on a closed JDBC
			// statement has no effect.
			stmt.close();
			
			// Actual parameters are only collected for block activities and for tool or subflow
			// implementations. Other activities write none.
			List actualParameters=null;
			if(activity.getActivityType().getValue()==2){
				actualParameters=activity.getBlockActivity().getActualParameters();
			}
			if(activity.getActivityType().getValue()==3){
				if(activity.getImplementationType().getValue()==2){
					actualParameters=((Tool)activity.getImplementation()).getActualParameters();
				}
				if(activity.getImplementationType().getValue()==3){
				    actualParameters=((SubFlow)activity.getImplementation()).getActualParameters();
				}
			}
			if(actualParameters!=null){
				for(Iterator iterator=actualParameters.iterator();iterator.hasNext();)
				{
					ActualParameter actualParameter=(ActualParameter)iterator.next();
					// Each parameter row is keyed by the new activity ID under the "activity"
					// owner type.
					createActualParameter(isCustom,actualParameter, conn,newActTid,"activity");
				}
			}
			
			// This method never commits or rolls back. Undoing rows already written when a later
			// step fails is left to whoever owns conn.
			return newActTid;
	    }
		catch(SQLException e)
		{
			e.printStackTrace();
		    log.fatal("Unable to create activity for #"+activity.getName(),e);
		    throw new SQLException("Unable to create activity for #"+activity.getName());
		}
		catch(Exception ee){
			ee.printStackTrace();
		    log.fatal("Unable to create activity for #"+activity.getName(),ee);
		   throw new SQLException("Unable to create activity for #"+activity.getName());
		}finally{
			try{
				if(stmt!=null) stmt.close();
			}catch(Exception e){}
		}
	}
	
	/**
	 *  create template exAttributes
	 * 
	 */
	private void createTmplExAtts(boolean isCustom,ExAttributesEle exAttribute,String pkgTid,String processTid,String actTid,Connection conn) throws SQLException {
		// Without extended attributes, no WF_TMPL_EXTRS row is written.
		if(exAttribute==null) return;
		PreparedStatement stmt=null;
		try {
			log.debug("create new tmplate exAttributes, ptid: "+processTid+",atid:"+actTid);
			StringBuffer sql=new StringBuffer();
			sql.append("INSERT INTO  "+getSchema()+"WF_TMPL_EXTRS(");
			sql.append("PACKAGE_TID,PROCESS_TID,ACTIVITY_TID,");
			sql.append("EXATTRANAME,EXATTRBNAME,EXATTRCNAME,EXATTRDNAME,EXATTRENAME,EXATTRFNAME,EXATTRGNAME,EXATTRHNAME,");
		    sql.append("EXATTRAMAPPING,EXATTRBMAPPING,EXATTRCMAPPING,EXATTRDMAPPING,EXATTREMAPPING,EXATTRFMAPPING,EXATTRGMAPPING,EXATTRHMAPPING,");
			sql.append("EXATTRADFVALUE,EXATTRBDFVALUE,EXATTRCDFVALUE,EXATTRDDFVALUE,EXATTREDFVALUE,EXATTRFDFVALUE,EXATTRGDFVALUE,EXATTRHDFVALUE ) ");
			// 27 placeholders: 3 keys, 8 names, 8 mappings and 8 default values. The setter order
			// below must follow the same A to H sequence within each group.
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");		
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
			int i=0;		
			stmt.setString(++i, pkgTid);
			// For activity-level attributes the caller passes "0" here, and for process-level rows
			// the activity ID would differ. Either way the pair identifies the owner.
			stmt.setString(++i, processTid);
			stmt.setString(++i, actTid);
			
			stmt.setString(++i, exAttribute.getExAttrAName());
			stmt.setString(++i, exAttribute.getExAttrBName());
			stmt.setString(++i, exAttribute.getExAttrCName());
			stmt.setString(++i, exAttribute.getExAttrDName());
			stmt.setString(++i, exAttribute.getExAttrEName());
			stmt.setString(++i, exAttribute.getExAttrFName());
			stmt.setString(++i, exAttribute.getExAttrGName());
			stmt.setString(++i, exAttribute.getExAttrHName());
			stmt.setString(++i, exAttribute.getExAttrAMapping());
			stmt.setString(++i, exAttribute.getExAttrBMapping());
			stmt.setString(++i, exAttribute.getExAttrCMapping());
			stmt.setString(++i, exAttribute.getExAttrDMapping());
			stmt.setString(++i, exAttribute.getExAttrEMapping());
			stmt.setString(++i, exAttribute.getExAttrFMapping());
			stmt.setString(++i, exAttribute.getExAttrGMapping());
			stmt.setString(++i, exAttribute.getExAttrHMapping());
			
			stmt.setString(++i, exAttribute.getExAttrADefaultValue());
			stmt.setString(++i, exAttribute.getExAttrBDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrCDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrDDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrEDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrFDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrGDefaultValue());
			stmt.setString(++i, exAttribute.getExAttrHDefaultValue());
			stmt.executeUpdate();
		}catch(SQLException e){
			// Stack traces are printed only when debug logging is on, unlike the activity insert,
			// which always prints them.
			if(log.isDebugEnabled()) e.printStackTrace();
		    log.fatal("Unable to new tmplate exAttributes, ptid: "+processTid+",atid:"+actTid,e);
		    throw new SQLException("Unable to new tmplate exAttributes, ptid: "+processTid+",atid:"+actTid);
		}catch(Exception ee){
			if(log.isDebugEnabled()) ee.printStackTrace();
		    log.fatal("Unable to new tmplate exAttributes, ptid: "+processTid+",atid:"+actTid,ee);
		     throw new SQLException("Unable to new tmplate exAttributes, ptid: "+processTid+",atid:"+actTid);
		}finally{
    		try{
    			if(stmt!=null) stmt.close();
    		}catch(Exception e){}
    	}
	}
	
	
}
