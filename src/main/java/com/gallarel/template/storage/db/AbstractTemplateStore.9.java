package com.gallarel.template.storage.db;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.template.process.DurationUnit;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.activity.ActivitySet;
import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.ActualParameterType;
import com.gallarel.template.object.datafield.BasicType;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.datafield.DataType;
import com.gallarel.template.object.datafield.DeclaredType;
import com.gallarel.template.object.datafield.SchemaElement;
import com.gallarel.template.object.datafield.SchemaType;
import com.gallarel.template.object.datafield.Type;
import com.gallarel.template.object.datafield.TypeDeclaration;
import com.gallarel.template.object.process.BasicProcessHeader;
import com.gallarel.template.object.process.BasicWorkflowProcess;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.util.BasicDuration;
import com.gallarel.template.object.util.BasicTimeEstimation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads package template definitions through a Connection supplied by the caller. Statements and
 * result sets are closed here, but the connection is never closed or committed, so it stays owned
 * by the caller. Results are appended to the collections passed in rather than returned.
 */
public class AbstractTemplateStore implements PackageTemplateStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Integer value that the header flag columns compare against to mean true.
	 */
	private static int TRUE = 1;

	public void getDataStructs(String pkgtid, List dataStrutMap, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT STRUCT_DID, STRUCT_NAME, DESCRIPTION ");
			// The value of getSchema() is joined straight onto the table name with no separator
			// added, so a non-empty schema must end with its own dot. The same holds for every
			// query in this class.
			sql.append("FROM " + this.getSchema()
					+ "WF_TMPL_DATA_STRUCT WHERE PACKAGE_TID = ? ");
			// The SQL text is logged only when the MatrixSQL logger has debug enabled.
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, pkgtid);
			rset = stmt.executeQuery();
			TypeDeclaration typeDeclaration = null;
			SchemaType schemaType = null;
			while (rset.next()) {
				String structdid = rset.getString(1);
				String structName = rset.getString(2);
				String structDesc = rset.getString(3);
				schemaType = new SchemaType();
				schemaType.setSchemaName(structName);
				schemaType.setDescription(structDesc);
				typeDeclaration = new TypeDeclaration(structdid, structName,
						schemaType);
				dataStrutMap.add(typeDeclaration);
			}

			/* get schematype members */
			if (dataStrutMap != null) {
				Iterator iter = dataStrutMap.iterator();
				while (iter.hasNext()) {
					TypeDeclaration decl = (TypeDeclaration) iter.next();
					// Every entry in the list is walked and cast, including any that were there
					// before this call, so each entry must be a TypeDeclaration whose type is a
					// SchemaType. Passing an empty list avoids querying the members of earlier
					// entries twice.
					SchemaType achema = (SchemaType) decl.getType();
					getDataStructMembers(pkgtid, decl.getId(), achema
							.getSchemaElements(), conn);
				}
			}

		} catch (SQLException e) {
			// The original exception is logged here because the rethrown one carries only the
			// message, not the cause.
			log.fatal("Unable to find applications for #" + pkgtid, e);
			throw new SQLException("Unable to find applications for #" + pkgtid);
		} finally {
			// Close failures are swallowed so they cannot replace the exception or the result of
			// the try block.
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Appends one SchemaElement per member row of the given struct to memberList. Any existing
	 * entries in the list are kept.
	 */
	public void getDataStructMembers(String pkgtid, String structdid,
			List memberList, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT MEMBER_NAME, DESCRIPTION, KIND,BASIC_TYPE,");
			sql.append("ARRAY_SIZE, DECLARE_TYPE_DID FROM " + this.getSchema()
					+ "WF_TMPL_STRUCT_MEMBER ");
			sql.append("WHERE PACKAGE_TID = ? AND STRUCT_DID = ? ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, pkgtid);
			stmt.setString(2, structdid);
			rset = stmt.executeQuery();
			SchemaElement schemaElement = null;
			while (rset.next()) {
				String memberName = rset.getString(1);
				String desc = rset.getString(2);
				// getInt returns 0 for SQL NULL, so a missing KIND, BASIC_TYPE or ARRAY_SIZE
				// reaches valueToType or the constructor as 0.
				int kind = rset.getInt(3);
				int basicType = rset.getInt(4);
				int arraySize = rset.getInt(5);
				String declareDID = rset.getString(6);
				schemaElement = new SchemaElement(memberName, DataType
						.valueToType(kind), BasicType.valueToType(basicType),
						desc, arraySize);
				schemaElement.setDeclareId(declareDID);
				memberList.add(schemaElement);
			}
		} catch (SQLException e) {
			log.fatal(
					"Unable to find Struct members for #" + structdid, e);
			throw new SQLException(
					"Unable to find Struct members for #" + structdid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fills processMap with the package's processes in two passes: first one object per row, then
	 * their transitions, fields, activities, parameters, sets and related data.
	 */
	public void getProcessesTmpl(String pkgtid, HashMap processMap,
			Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_TID, PROCESS_DID,PROCESS_NAME,PROCESS_DESCRIPTION,");
			sql.append("IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,");
			sql.append("PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,");
			sql.append("PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,");
			sql.append("IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,");
			sql.append("RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
			sql.append("INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,");
			sql.append("IS_KEEP_TASKS,IS_INCLUDE_START");
			sql.append(",IS_TEMPLATE,DESC_EXPRESSION,DEADLINE_ID ");
			sql.append("FROM " + this.getSchema()
					+ "WF_TMPL_PROCESS WHERE PACKAGE_TID = ? ");
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pkgtid);
			rset = stmt.executeQuery();

			WorkflowProcess process = null;
			BasicProcessHeader pHeader = null;
			while (rset.next()) {
				String processtid = rset.getString(1);
				String processdid = rset.getString(2);
				String processName = rset.getString(3);
				String processDesc = rset.getString(4);

				Date phCreated = null;
				String phDesc = null;
				String phLimit = null;
				int phPriority = 0;
				Date phValidFrom = null;
				Date phValidTo = null;

				// Flag columns hold 1 for true, and any other value counts as false. Columns 6 to
				// 11 are read only when the flag is set; otherwise they keep the null and 0
				// defaults above.
				int isPHTrue = rset.getInt(5);
				if (isPHTrue == TRUE) {
					phCreated = rset.getTimestamp(6);
					phDesc = rset.getString(7);
					phLimit = rset.getString(8);
					phPriority = rset.getInt(9);
					phValidFrom = rset.getTimestamp(10);
					phValidTo = rset.getTimestamp(11);
				}
				// DURATION_UNIT is read on every row but is used only when a process header is
				// built.
				int durationUnit = rset.getInt(12);
				int isTETrue = rset.getInt(13);
				String phWaitingTime = null;
				String phDuration = null;
				String phWorkingTime = null;
				if (isTETrue == TRUE) {
					phWaitingTime = rset.getString(14);
					phDuration = rset.getString(15);
					phWorkingTime = rset.getString(16);
				}

				String rhAuthor = null;
				String rhCodePage = null;
				String rhCountryKey = null;
				String rhResponsibles = null;
				int rhPubStatus = 0;
				String rhVersion = null;
				int isRHTrue = rset.getInt(17);
				if (isRHTrue == TRUE) {
					rhAuthor = rset.getString(18);
					rhCodePage = rset.getString(19);
					rhCountryKey = rset.getString(20);
					rhResponsibles = rset.getString(21);
					rhPubStatus = rset.getInt(22);
					rhVersion = rset.getString(23);
				}
				String initialActTID = rset.getString(24);
				String initialActDID = rset.getString(25);
				String startActTID = rset.getString(26);
				String startActDID = rset.getString(27);
				String inputStructDID = rset.getString(28);
				String outputStructDID = rset.getString(29);

				int isKeepWorkItems = rset.getInt(30);
				int isIncludeStart = rset.getInt(31);
				int isTemplate = rset.getInt(32);
				String desc_expression = rset.getString(33);	
				String deadLineId = rset.getString(34);
				
				if (isPHTrue == TRUE) {
					pHeader = new BasicProcessHeader();
					pHeader.setCreated(phCreated);
					pHeader.setDescription(phDesc);
					// A null or blank limit leaves the limit unset instead of building a
					// BasicDuration from an empty string. The three time estimates below follow
					// the same rule.
					if (phLimit != null && phLimit.trim().length() > 0)
						pHeader.setLimit(new BasicDuration((phLimit)));
					pHeader.setPriority(phPriority);
					pHeader.setValidFrom(phValidFrom);
					pHeader.setValidTo(phValidTo);
					pHeader.setDurationUnit(new DurationUnit(durationUnit));
					BasicTimeEstimation te = null;
					if (isTETrue == TRUE) {
						te = new BasicTimeEstimation();
						if (phWaitingTime != null
								&& phWaitingTime.trim().length() > 0)
							te
									.setWaitingTime((new BasicDuration(
											(phWaitingTime))));
						if (phWorkingTime != null
								&& phWorkingTime.trim().length() > 0)
							te
									.setWorkingTime((new BasicDuration(
											(phWorkingTime))));
						if (phDuration != null && phDuration.trim().length() > 0)
							te.setDuration((new BasicDuration((phDuration))));
						pHeader.setTimeEstimation(te);
					}
				}

				BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
				if (isRHTrue == TRUE) {
					redefinableHeader.setAuthor(rhAuthor);
					redefinableHeader.setCodepage(rhCodePage);
					redefinableHeader.setCountrykey(rhCountryKey);
					redefinableHeader.setResponsible(rhResponsibles);
					// A stored status of 0 means no status was set, so the header keeps its own
					// default instead of being given valueToType(0).
					if(rhPubStatus != 0)
						redefinableHeader.setPublicationStatus(PublicationStatus.valueToType(rhPubStatus));
					redefinableHeader.setVersion(rhVersion);
				}
				process = new BasicWorkflowProcess(processdid, processName,
						pHeader);
				if(isPHTrue == TRUE){
					process.setProcessHeader(pHeader);
				}
				if(isRHTrue == TRUE){
					process.setRedefinableHeader(redefinableHeader);
				}
				process.setPTID(processtid);
				process.setPackageTID(pkgtid);
				process.setDescription(processDesc);
				process.setRedefinableHeader(redefinableHeader);
				process.setInitialActivityDID(initialActDID);
				process.setStartActivityDID(startActDID);
				process.setInitialActivityTID(initialActTID);
				process.setStartActivityTID(startActTID);
				process.setInputStructDID(inputStructDID);
				process.setOutputStructDID(outputStructDID);
				process.setKeepWIsAfterComplete(isKeepWorkItems == 1);
				process.setIncludeStartNode(isIncludeStart == 1);
				process.setIsTemplateFlag(isTemplate == 1);
				process.setDescXpression(desc_expression);
				process.setDeadLineId(deadLineId);
				// Rows whose processes share a getId() overwrite each other here, so the last row
				// read wins.
				processMap.put(process.getId(), process);
			}

			// This second pass covers every entry in the map, including any that were there before
			// this call, and casts each one to BasicWorkflowProcess. Each entry then gets its own
			// round of child queries on the same connection.
			Iterator iter = processMap.keySet().iterator();
			while (iter.hasNext()) {
				String processId = (String) iter.next();
				process = (BasicWorkflowProcess) processMap.get(processId);

				// Child data is loaded by PTID, and the process-level lookups pass "0" as their
				// last argument.
				ExAttributesEle exAttrs = this.getTmplExAttrs(process.getPTID(), "0", conn);
				process.setExAttributesEle(exAttrs);
                
				getProcessTransitions(process.getPTID(), process
						.getTransitions(), conn);
				getDataFields(process.getPTID(), process.getDataFields(), conn);
				getActivities(process.getPTID(), 1,
						process.getActivities(), conn);
				this.getActivityTemplates(process.getPTID(),
						process.getActivityTemplates(), conn);
				this.getProcessAdmins(process.getAdministrators(), conn, pkgtid,
						process.getPTID());
				this.getActualParameters(process.getPTID(), "process", 1, process.getInputActualParamers(), conn);
				this.getActualParameters(process.getPTID(), "process", 2, process.getOutputActualParamers(), conn);
				
				this.getActivitySets(process, conn);
				Map exValues = this.getUserDefinedExValueMap(process.getPTID(), process.getPTID(), "process", conn);
				process.setUserDefinedExValueMap(exValues);				
				this.getSwimlines(process.getSwimlines(), conn, pkgtid, process.getPTID(), "0");
				this.getEscalationActions(process.getEscalationActions(), conn, process.getPackageTID(), process.getPTID(), "0");
				this.getNotifyInfos(process.getNotifyInfos(), conn, process.getPackageTID(), process.getPTID(), "0");
				// The deadline is fetched only for a non-blank id, so a blank DEADLINE_ID leaves
				// the DeadLineInfo unset.
				if(process.getDeadLineId() != null && process.getDeadLineId().trim().length() > 0){
					DeadLineInfo info = this.getDeadLineInfo(process.getDeadLineId(), conn);
					process.setDeadLineInfo(info);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to find process for #" + pkgtid, e);
			throw new SQLException("Unable to find process for #" + pkgtid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads each activity set of the process together with its activities and transitions, and
	 * adds the sets to the list the process already holds.
	 */
	public void getActivitySets(WorkflowProcess process, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			log.debug("get activity set of process  #" + process.getId());
			String ptid = process.getPTID();
			HashMap activityIdMap = getActivityIdMap(ptid, conn);
			List activitySets = process.getActivitySets();
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_SET_DID ");
			sql.append("FROM " + this.getSchema()
					+ "WF_TMPL_ACTIVITY_SET WHERE PROCESS_TID = ? ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ptid);
			rset = stmt.executeQuery();
			ActivitySet activitySet = null;
			while (rset.next()) {
				String setDID = rset.getString(1);
				activitySet = new ActivitySet(setDID);
				// Activities in a set are loaded by the TID mapped from the set DID. A set with no
				// entry in the map passes null as the TID.
				String blockTID = (String) activityIdMap.get(setDID);
				getActivities(blockTID, 2, activitySet
						.getActivities(), conn);
				getActivitySetTransitions(ptid, activitySet.getId(),
						activitySet.getTransitions(), conn);
				activitySets.add(activitySet);
			}

		} catch (SQLException e) {
			log.fatal("Unable to get activitySet for #" + process.getId(), e);
			throw new SQLException(
					"Unable to get  activity set for #" + process.getId());
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public void getDataFields(String ptid, List dataFields, Connection conn)
			throws SQLException {
		log.debug("get datafields for process#" + ptid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT DF_DID,MEMBER_NAME,DESCRIPTION,KIND,BASIC_TYPE,DECLARE_TYPE_DID,");
			sql.append("ARRAY_SIZE,DEFAULT_VALUE FROM " + this.getSchema()
					+ "WF_TMPL_DATA_FIELD WHERE PROCESS_TID = ? ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ptid);
			rset = stmt.executeQuery();
			DataField dataField = null;
			while (rset.next()) {
				String dfdid = rset.getString(1);
				String memberName = rset.getString(2);
				String desc = rset.getString(3);
				int kind = rset.getInt(4);
				int basicType = 0;
				// BASIC_TYPE is read only for kind 1 and DECLARE_TYPE_DID only for kind 2. Any
				// other kind leaves the type null.
				if (kind == 1) {
					basicType = rset.getInt(5);
				}
				String declaredId = null;
				if (kind == 2) {
					declaredId = rset.getString(6);
				}
				int arraySize = rset.getInt(7);
				rset.getString(8);
				// The kind-only DataType given to the constructor is replaced below by one built
				// from the resolved type.
				dataField = new DataField(dfdid, memberName, new DataType(kind));
				Type dataType = null;
				if (kind == 1) {
					dataType = BasicType.valueToType(basicType);
				}
				if (kind == 2) {
					dataType = new DeclaredType(declaredId);
				}

				dataField.setDataType(new DataType(dataType));
				dataField.setLength(arraySize);
				dataField.setDescription(desc);
				dataFields.add(dataField);
			}
		} catch (SQLException e) {
			log.fatal("Unable to find data fields for #" + ptid, e);
			throw new SQLException(
					"Unable to find data fields for #" + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Appends the actual parameters of a process or activity, in the given direction, to the list
	 * passed in.
	 */
	public void getActualParameters(String tid, String type, int mode,
			List parameterHash, Connection conn) throws SQLException {
		log.debug("get actualparameters for #" + tid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Only the exact string "process" filters by PROCESS_TID. Any other value filters by
			// ACTIVITY_TID.
			if ("process".equals(type)) {
				sql.append("SELECT MEMEBER_NAME,DF_DID,DF_VALUE ");
				sql.append("FROM " + this.getSchema()
						+ "WF_TMPL_ACTUAL_PARAMETER ");
				sql.append("WHERE PROCESS_TID = ? AND IN_OUT_MODE = ? ");
			} else {
				sql.append("SELECT MEMEBER_NAME,DF_DID,DF_VALUE ");
				sql.append("FROM " + this.getSchema()
						+ "WF_TMPL_ACTUAL_PARAMETER ");
				sql.append("WHERE ACTIVITY_TID = ? AND IN_OUT_MODE = ? ");
			}

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, tid);
			// The same mode both filters IN_OUT_MODE and sets the ActualParameterType of each
			// result. Callers in this class pass 1 for the input list and 2 for the output list.
			stmt.setInt(2, mode);
			rset = stmt.executeQuery();
			ActualParameter actualParameter = null;
			while (rset.next()) {
				String structDID = rset.getString(1);
				String dfDID = rset.getString(2);
				String defaultValue = rset.getString(3);
				actualParameter = new ActualParameter(structDID, dfDID, ActualParameterType.valueToType(mode));
				actualParameter.setDefaultValue(defaultValue);
				parameterHash.add(actualParameter);
			}
			// Closing here and again in finally is harmless, because JDBC treats closing an
			// already closed statement or result set as a no-op.
			rset.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to find Struct members for #" + tid
					+ " type:" + type, e);
			throw new SQLException(
					"Unable to find Struct members for #" + tid
							+ " type:" + type);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
