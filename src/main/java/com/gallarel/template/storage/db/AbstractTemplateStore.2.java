package com.gallarel.template.storage.db;

import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivitySet;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.datafield.SchemaElement;
import com.gallarel.template.object.datafield.SchemaType;
import com.gallarel.template.object.datafield.TypeDeclaration;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.transition.Transition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AbstractTemplateStore is the base implementation of the package template store interface
 */
public class AbstractTemplateStore implements PackageTemplateStore
{
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	
	/**
	 * 创建流程模板
	 */
	private String createProcessTmpl(boolean isCustom, WorkflowPackage pkg,
			WorkflowProcess process, Connection conn, String pkgtid, int status)
			throws SQLException
	{
		try
		{
			log.debug("create new Process template: : " + process.getName()
					+ ", status is:" + status);
			
			// The package TID is used as the process TID. It is also the parent key for every
			// child row written below and is what this method returns.
			String newProcessTid = pkg.getPkgTID();
			// create deadline object,if needed
			if (process.getDeadLineInfo() != null)
			{
				// The deadline row is created first so its id is set on the process before
				// DEADLINE_ID is bound at the end of the INSERT.
				String deadLineId = createDeadlineInfo(isCustom, process
						.getDeadLineInfo(), conn);
				process.setDeadLineId(deadLineId);
			}
			
			// 如果是激活,需要将原版本的IS_ACTIVATED设置为false,然后使用最大版本号+1作为当前版本号
			int curVersion = 0;
			int isActivated = 0;
			// Status 3 is the activating save. The version number is read before older rows are
			// deactivated, and both steps run before the INSERT. Any other status stores version 0
			// and IS_ACTIVATED 0.
			if (status == 3)
			{
				curVersion = getProcessTotalVersionNum(process.getId(), conn);
				
				setProcessOldVersion(process.getId(), conn);
				isActivated = 1;
			}

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  ");
			// getSchema() is prepended to the table name as is, so any separator must already be
			// part of its value.
			sql.append(getSchema());
			sql.append("WF_TMPL_PROCESS(");
			sql.append("PROCESS_TID,PROCESS_DID,PACKAGE_TID,PROCESS_NAME,PROCESS_DESCRIPTION,IS_PH_TRUE,");
			sql.append("PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,PH_VALID_FROM,PH_VALID_TO,IS_TE_TRUE,");
			sql.append("PH_TE_WAITING_TIME,PH_TE_WORKING_TIME,PH_TE_DURATION,PH_DURATION_UNIT,IS_RH_TRUE,");
			sql.append("RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
			sql.append("INITIAL_ACTIVITY_DID,START_ACTIVITY_DID,");
			sql.append("INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,DESC_EXPRESSION,");
			sql.append("IS_DELETED,PUBLISH_DATE,IS_KEEP_TASKS,IS_INCLUDE_START, ");
			sql.append("IS_TEMPLATE,IS_ACTIVATED,TOTAL_VERSION_NUM,DEADLINE_ID ) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			PreparedStatement stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
			// The statement has 37 placeholders, bound in column order as 5 + 12 header + 7
			// redefinable header + 13 trailing. Every branch below must advance i exactly once per
			// column, or every later value shifts into the wrong column.
			int i = 0;
			i++;
			stmt.setString(i, newProcessTid);
			i++;
			stmt.setString(i, process.getId());
			i++;
			stmt.setString(i, pkgtid);
			i++;
			stmt.setString(i, process.getName());
			i++;
			stmt.setString(i, process.getDescription());
			
			// 写入ProcessHeader 数据,为空时写入默认值
			if (process.getProcessHeader() != null)
			{
				// ProcessHeader 是否为true
				i++;
				stmt.setInt(i, 1);
				if (process.getProcessHeader().getCreated() != null)
				{
					i++;
					stmt.setTimestamp(i, new Timestamp(process
							.getProcessHeader().getCreated().getTime()));
				}
				else
				{
					i++;
					stmt.setTimestamp(i, null);
				}
				
				i++;
				stmt.setString(i, process.getProcessHeader().getDescription());
				
				if (process.getProcessHeader().getLimit() != null)
				{
					i++;
					stmt
							.setString(i, process.getProcessHeader().getLimit()
									.toString());
				}
				else
				{
					i++;
					stmt.setString(i, null);
				}
				
				i++;
				stmt.setInt(i, process.getProcessHeader().getPriority());
				
				if (process.getProcessHeader().getValidFrom() != null)
				{
					i++;
					stmt.setTimestamp(i, new Timestamp(process
							.getProcessHeader().getValidFrom().getTime()));
				}
				else
				{
					i++;
					stmt.setTimestamp(i, null);
				}
				
				if (process.getProcessHeader().getValidTo() != null)
				{
					i++;
					stmt.setTimestamp(i, new Timestamp(process
							.getProcessHeader().getValidTo().getTime()));
				}
				else
				{
					i++;
					stmt.setTimestamp(i, null);
				}
				
				if (process.getProcessHeader().getTimeEstimation() != null)
				{
					i++;
					stmt.setInt(i, 1);
					
					if (process.getProcessHeader().getTimeEstimation()
							.getWaitingTime() != null)
					{
						i++;
						stmt.setString(i, process.getProcessHeader()
								.getTimeEstimation().getWaitingTime()
								.toString());
					}
					else
					{
						i++;
						stmt.setString(i, null);
					}
					
					if (process.getProcessHeader().getTimeEstimation()
							.getWorkingTime() != null)
					{
						i++;
						stmt.setString(i, process.getProcessHeader()
								.getTimeEstimation().getWorkingTime()
								.toString());
					}
					else
					{
						i++;
						stmt.setString(i, null);
					}
					
					if (process.getProcessHeader().getTimeEstimation()
							.getDuration() != null)
					{
						i++;
						stmt.setString(i, process.getProcessHeader()
								.getTimeEstimation().getDuration().toString());
					}
					else
					{
						i++;
						stmt.setString(i, null);
					}
				}
				else
				{
					
					// This branch binds the time-estimation flag plus three nulls so the count
					// stays at four, the same as the branch above.
					i++;
					stmt.setInt(i, 0);
					i++;
					stmt.setString(i, null);
					i++;
					stmt.setString(i, null);
					i++;
					stmt.setString(i, null);
				}
				
				if (process.getProcessHeader().getDurationUnit() != null)
				{
					i++;
					stmt.setInt(i, process.getProcessHeader().getDurationUnit()
							.getValue());
				}
				else
				{
					i++;
					stmt.setInt(i, 0);
				}
			}
			else
			{

				// This branch binds twelve values to cover the twelve header columns of the branch
				// above: flag, created, description, limit, priority, valid from, valid to, the
				// four time-estimation columns and duration unit.
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setTimestamp(i, null);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setTimestamp(i, null);
				i++;
				stmt.setTimestamp(i, null);
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setString(i, null);
			}
			if (process.getRedefinableHeader() != null)
			{
				// RedefinableHeader 是否为true
				i++;
				stmt.setInt(i, 1);
				
				i++;
				stmt.setString(i, process.getRedefinableHeader().getAuthor());
				i++;
				stmt.setString(i, process.getRedefinableHeader().getCodepage());
				i++;
				stmt
						.setString(i, process.getRedefinableHeader()
								.getCountrykey());
				i++;
				stmt.setString(i, process.getRedefinableHeader()
						.getResponsible());
				i++;
				// The status goes into PH_PUBLICATION_STATUS whether or not a redefinable header
				// exists.
				stmt.setInt(i, status);
				i++;
				stmt.setString(i, process.getRedefinableHeader().getVersion());
			}
			else
			{
				// This branch binds seven values, the same count as the header branch above.
				i++;
				stmt.setInt(i, 0);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setString(i, null);
				i++;
				stmt.setInt(i, status);
				i++;
				stmt.setString(i, null);
			}
			i++;
			stmt.setString(i, process.getInitialActivityDID());
			i++;
			stmt.setString(i, process.getStartActivityDID());
			i++;
			stmt.setString(i, process.getInputStructDID());
			i++;
			stmt.setString(i, process.getOutputStructDID());
			i++;
			stmt.setString(i, process.getDescXpression());
			i++;
			stmt.setInt(i, 0);
			i++;
			stmt.setTimestamp(i, new Timestamp(System.currentTimeMillis()));
			i++;
			stmt.setInt(i, process.isKeepWIsAfterComplete() ? 1: 0);
			i++;
			stmt.setInt(i, process.isIncludeStartNode() ? 1 : 0);
			i++;
			stmt.setInt(i, process.isTemplate() ? 1 : 0);
			i++;
			stmt.setInt(i, isActivated);
			i++;
			stmt.setInt(i, curVersion);
			i++;
			stmt.setString(i, process.getDeadLineId());

			stmt.executeUpdate();
			stmt.close();

			String key = null;
			// 创建dataField数据
			List dataFieldSet = process.getDataFields();
			for (Iterator dataFieldIterator = dataFieldSet.iterator(); dataFieldIterator
					.hasNext();)
			{
				DataField dataField = (DataField) dataFieldIterator.next();

				createDataField(isCustom, dataField, conn, newProcessTid);
			}

			// 创建Process 的transition对象数据
			List trSet = process.getTransitions();
			for (Iterator transitionIterator = trSet.iterator(); transitionIterator
					.hasNext();)
			{
				Transition transition = (Transition) transitionIterator.next();
				// "0" marks a process-level owner. Transitions inside a block get their activity
				// set id instead. The same marker is passed to escalations, notifications,
				// swimlines and extended attributes below.
				transition
						.setActivitySetDID("0");

				String newTransitionTID = createTransition(isCustom,
						transition, conn, newProcessTid);
				transition.setTID(newTransitionTID);
			}

			// 创建Process对象的ActualParameter
			List actualParameters = process.getActualParameters();
			for (Iterator parameterIterator = actualParameters.iterator(); parameterIterator
					.hasNext();)
			{
				ActualParameter actualParameter = (ActualParameter) parameterIterator
						.next();

				createActualParameter(isCustom, actualParameter, conn,
						newProcessTid, "process");
			}

			// 创建Process对象的Activity
			List activities = process.getActivities();
			for (Iterator activityIterator = activities.iterator(); activityIterator
					.hasNext();)
			{
				Activity activity = (Activity) activityIterator.next();
				activity.setBTID(null);
				activity.setBDID(null);
				activity.setPTID(newProcessTid);

				// Top-level activities are created with level 1 and nested ones with level 2. The
				// returned TID is stored back on the activity because later block lookups read it
				// through getATID().
				String newActivityTID = createActivityTmpl(isCustom, pkg,
						activity, conn, pkgtid,
						1);
				activity.setATID(newActivityTID);

				// Type value 2 is the block activity. The block activity's own ATID must already
				// have been assigned by this loop before blockTID is read.
				if (activity.getActivityType().getValue() == 2)
				{
					ActivitySet activitySet = process.getActivitySet(activity
							.getId());
					if (activitySet != null)
					{
						Activity blockActivity = process.getActivity(activitySet
								.getId());
						// 构造BlockActivity的相应参数
						String blockDID = blockActivity.getId();
						String blockTID = blockActivity.getATID();

						// 创建block activity对象数据
						List setActivities = activitySet.getActivities();
						for (Iterator setActivityIterator = setActivities
								.iterator(); setActivityIterator.hasNext();)
						{
							Activity setActivity = (Activity) setActivityIterator
									.next();
							setActivity.setBDID(blockDID);
							setActivity.setBTID(blockTID);
							setActivity.setPTID(newProcessTid);

							String newSetActivityTID = createActivityTmpl(
									isCustom, pkg, setActivity, conn, pkgtid,
									2);
							setActivity.setATID(newSetActivityTID);

							if (setActivity.getActivityType().getValue() == 2)
							{
								ActivitySet nestedActivitySet = process
										.getActivitySet(setActivity.getId());
								if (nestedActivitySet != null)
								{

									String nestedBlockDID = nestedActivitySet
											.getId();
									// The nested block's TID is looked up inside the enclosing
									// set, whose activities were just given their ATIDs in this
									// loop.
									String nestedBlockTID = activitySet.getActivity(
											nestedActivitySet.getId())
											.getATID();

									constructActivitySet(isCustom, pkg,
											process, nestedActivitySet,
											nestedBlockDID, nestedBlockTID,
											pkgtid, newProcessTid, conn);
								}
							}

						}

						// 创建block activity set的transition数据
						List setTransitions = activitySet.getTransitions();
						for (Iterator setTransitionIterator = setTransitions
								.iterator(); setTransitionIterator.hasNext();)
						{
							Transition setTransition = (Transition) setTransitionIterator
									.next();
							setTransition.setActivitySetDID(activitySet.getId());
							String newSetTransitionTID = createTransition(
									isCustom, setTransition, conn, newProcessTid);
							setTransition.setTID(newSetTransitionTID);
						}

						// 创建block activity set对应的泳道
						createSwimlines(isCustom, activitySet.getSwimlines(),
								conn, pkgtid, newProcessTid, activitySet.getId());

						// 创建block activity set对象数据
						createActivitySet(isCustom, activitySet, newProcessTid,
								conn);
					}
				}
			}
			// 构造TmplActivity数据
			List activityTemplates = process.getActivityTemplates();
			for (Iterator templateIterator = activityTemplates.iterator(); templateIterator
					.hasNext();)
			{
				Activity activity = (Activity) templateIterator.next();
				activity.setBTID(null);
				activity.setBDID(null);
				activity.setPTID(newProcessTid);

				// Activity templates are written with level 1, but their TIDs are not stored back
				// on the objects.
				createActivityTmplTmpl(isCustom, pkg, activity, conn, pkgtid,
						1);
			}

			// 创建Process对应的管理员
			createProcessAdmins(isCustom, process.getAdministrators(), conn,
					pkgtid, newProcessTid);

			// 创建Process 的所有升级数据Action
			createEscalationActions(isCustom, process.getEscalationActions(),
					conn, pkgtid, newProcessTid, "0");

			// 创建Process 的所有通知数据
			createNotifyInfos(isCustom, process.getNotifyInfos(), conn, pkgtid,
					newProcessTid, "0");

			// 创建Process对应的Swimlines
			createSwimlines(isCustom, process.getSwimlines(), conn, pkgtid,
					newProcessTid, "0");

			// 创建ProcessExAtt对应的数据
			createTmplExAtts(isCustom, process.getExAttributesEle(), pkgtid,
					newProcessTid, "0", conn);

			// 创建Process模板自定义数据
			createTmplUserDefinedExValue(isCustom, newProcessTid, newProcessTid,
					"process", process.getUserDefinedExValueMap(), conn);

			return newProcessTid;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("Unable to create template for #" + process.getName(), e);
			throw new SQLException("Unable to create process for #"
					+ process.getName());
		}
		catch (Exception ee)
		{

			// Any non-SQL failure is also rethrown as an SQLException. Only the process name
			// reaches the caller, and the cause is only logged.
			log.fatal("Unable to create template for #" + process.getName(), ee);
			throw new SQLException("Unable to create process for #"
					+ process.getName());
		}
	}
	
	
	/**
	 * 将ProcessId的旧版本设置为非激活状态
	 */
	public void setProcessOldVersion(String pdid, Connection conn)
			throws SQLException
	{
		log.debug("set Process Old Version been called");
		PreparedStatement stmt = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			// This deactivates every activated row for the DID. Matching no rows is not an error.
			sql.append(" UPDATE ");
			sql.append(getSchema());
			sql
					.append("WF_TMPL_PROCESS SET IS_ACTIVATED = 0 WHERE IS_ACTIVATED = 1 AND PROCESS_DID = ?");
			
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pdid);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("set the process template old version been called", e);
			throw new SQLException("set the process template old version been called");
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException e1)
			{
				// A failure to close is printed and swallowed, so it never hides the outcome of
				// the update.
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * 递归创建block activity set的数据
	 */
	private void constructActivitySet(boolean isCustom, WorkflowPackage pkg,
			WorkflowProcess process, ActivitySet activitySet, String blockDID,
			String blockTID, String pkgtid, String newProcessTid, Connection conn)
			throws SQLException
	{
		// 创建block activity对象数据
		List activities2 = activitySet.getActivities();
		for (Iterator activityIterator2 = activities2.iterator(); activityIterator2
				.hasNext();)
		{
			Activity activity2 = (Activity) activityIterator2.next();
			activity2.setBDID(blockDID);
			activity2.setBTID(blockTID);
			activity2.setPTID(newProcessTid);

			String newActivityTID2 = createActivityTmpl(isCustom, pkg,
					activity2, conn, pkgtid,
					2);
			// The ATID is stored before recursing, because the nested call reads it through
			// activitySet.getActivity(...).getATID().
			activity2.setATID(newActivityTID2);

			if (activity2.getActivityType().getValue() == 2)
			{
				ActivitySet activitySet2 = process.getActivitySet(activity2
						.getId());
				if (activitySet2 != null)
				{

					String blockDID2 = activitySet2.getId();
					String blockTID2 = activitySet.getActivity(
							activitySet2.getId()).getATID();

					constructActivitySet(isCustom, pkg, process, activitySet2,
							blockDID2, blockTID2, pkgtid, newProcessTid, conn);
				}
			}

		}

		// 创建block activity set的transition数据
		List trSet3 = activitySet.getTransitions();
		// Transitions and the set row are written only after all activities of the set, including
		// nested ones, have their TIDs.
		for (Iterator transitionIterator3 = trSet3.iterator(); transitionIterator3
				.hasNext();)
		{
			Transition transition3 = (Transition) transitionIterator3.next();
			transition3.setActivitySetDID(activitySet.getId());
			String newTransitionTID3 = createTransition(isCustom, transition3,
					conn, newProcessTid);
			transition3.setTID(newTransitionTID3);
		}

		createActivitySet(isCustom, activitySet, newProcessTid, conn);
	}
	
	/**
	 * 根据DID得到流程模板的下一个版本号(最大版本号+1)
	 */
	public int getProcessTotalVersionNum(String pdid, Connection conn)
			throws SQLException
	{
		log.debug("get Process Total Version Num of process did:" + pdid);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// MAX over zero rows yields SQL NULL, which getInt reads as 0, so a first version
			// becomes 1. An existing max of 4 gives 5.
			String sql = "SELECT Max(TOTAL_VERSION_NUM) FROM  "
					+ getSchema() + "WF_TMPL_PROCESS WHERE PROCESS_DID = ?";

			stmt = conn.prepareStatement(sql);
			if(sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pdid);
			rs = stmt.executeQuery();
			int totalVersion = 0;
			// An aggregate query returns a single row, so this loop keeps that one value.
			while (rs.next())
			{
				totalVersion = rs.getInt(1);
			}
			
			totalVersion = totalVersion + 1;
			return totalVersion;
		}
		catch (SQLException e)
		{
			log.fatal(
					"unable to get Process Total Version Num of process did:"
							+ pdid, e);
			throw new SQLException(
					"unable to get Process Total Version Num of process did:"
							+ pdid);
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		}
	}
	
	
	/**
	 * 创建DataStruct数据
	 */
	private void createDataStruct(boolean isCustom, TypeDeclaration struct,
			Connection conn, String pkgtid) throws SQLException
	{
		try
		{
			log.debug("create new Application: : " + struct.getName());

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  ");
			sql.append(getSchema());
			sql
					.append("WF_TMPL_DATA_STRUCT(STRUCT_DID,PACKAGE_TID,STRUCT_NAME,DESCRIPTION) VALUES(?,?,?,?)");

			PreparedStatement stmt = conn.prepareStatement(sql.toString());

			if(sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
			// The struct row is keyed by its declared DID rather than a generated TID.
			stmt.setString(1, struct.getId());
			stmt.setString(2, pkgtid);
			stmt.setString(3, struct.getName());
			stmt.setString(4, struct.getDescription());
			stmt.executeUpdate();
			stmt.close();
			
			// The declared type is cast to SchemaType. Another type throws ClassCastException,
			// which the SQLException handler below does not catch.
			List memberList = ((SchemaType) struct.getType())
					.getSchemaElements();

			int i = 0;
			for (Iterator memberIterator = memberList.iterator(); memberIterator
					.hasNext();)
			{
				SchemaElement ele = (SchemaElement) memberIterator
						.next();
				// Members are numbered from 1 in list order: three members get 1, 2 and 3.
				createDataStructMember(isCustom, ele, conn, pkgtid, struct.getId(), ++i);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal(
					"Unable to create data struct for #" + struct.getName(), e);
			throw new SQLException("Unable to create process for #"
					+ struct.getName());
		}
	}
	
	
	/**
	 * 创建Application数据
	 */
	private String createApplication(boolean isCustom, Application app,
			Connection conn, String pkgtid) throws SQLException
	{
		try
		{
			log.debug("create new Application: : " + app.getName());

			// The TID comes from the SQ_WF_TMPL_APPLICATION sequence on this connection. Custom
			// templates get a "c_" prefix, which keeps them apart from plain sequence values.
			String newAppTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_APPLICATION", conn);
			if(isCustom)
			{
				newAppTid = "c_" + newAppTid;
			}

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  ");
			sql.append(getSchema());
			sql.append("WF_TMPL_APPLICATION(");
			sql.append("APPLICATION_TID,APPLICATION_DID,PACKAGE_TID,APPLICATION_NAME,APPLICATION_DESCRIPTION,");
			sql.append("TYPE,LOCATION,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,IS_SPECIFIED_STRUCT,");
			sql
					.append("JMS_TYPE,CONNECTION_FACTORY,JNDI,MSG_SERVER,FORM_NAME)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			PreparedStatement stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, newAppTid);
			stmt.setString(2, app.getId());
			stmt.setString(3, pkgtid);
			stmt.setString(4, app.getName());
			stmt.setString(5, app.getDescription());
			stmt.setInt(6, app.getApplicationType().getValue());
			stmt.setString(7, app.getLocation());
			stmt.setString(8, app.getInputStructDID());
			stmt.setString(9, app.getOutputStructDID());
			stmt.setInt(10, app.isSpecifiedStruct()? 1 : 0);
			// A missing queue type is stored as 0.
			if (app.getQueueType() != null)
			{
				stmt.setInt(11, app.getQueueType().getValue());
			}
			else
			{
				stmt.setInt(11, 0);
			}

			stmt.setString(12, app.getConnectionFactoryName());
			stmt.setString(13, app.getQueueJndi());
			stmt.setString(14, app.getMsgServer());
			stmt.setString(15, app.getFormName());
			stmt.executeUpdate();
			stmt.close();

			return newAppTid;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log.fatal("Unable to create template for #" + app.getName(), e);
			throw new SQLException("Unable to create process for #"
					+ app.getName());
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
			log.fatal("Unable to create template for #" + app.getName(), ee);
			throw new SQLException("Unable to create process for #"
					+ app.getName());
		}
	}
	
}
