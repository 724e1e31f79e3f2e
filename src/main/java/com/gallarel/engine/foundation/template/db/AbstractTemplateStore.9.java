package com.gallarel.engine.foundation.template.db;

import com.gallarel.api.template.PublicationStatus;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.PackageHeader;
import com.gallarel.template.object.Script;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.ace.ValueFromType;
import com.gallarel.template.object.datafield.BasicType;
import com.gallarel.template.object.datafield.DataType;
import com.gallarel.template.object.datafield.SchemaElement;
import com.gallarel.template.object.datafield.SchemaType;
import com.gallarel.template.object.datafield.TypeDeclaration;
import com.gallarel.template.object.resource.OrienType;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import com.gallarel.template.object.resource.Swimline;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads package templates from the WF_TMPL_* tables through a caller-supplied Connection. The
 * connection is never closed here; only statements and result sets are.
 */
public class AbstractTemplateStore {

	private final static Log log = LogFactory
			.getLog("MatrixLogic");

	/**
	 * dedicated for sql monitor
	 */
	private static final Log sqlLog = LogFactory
			.getLog("MatrixSQL");
	
	/**
	 * value is 1
	 */
	private static int TRUE = 1;

	/**
	 * Loads the package with the given template id, together with its
	 * data structures and participants.
	 *
	 * @param pkgtid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public com.gallarel.template.object.Package getPackage(String pkgtid, Connection conn)
	throws TemplateNotExist, MFFoundationException {

		if (log.isDebugEnabled())
			log.debug(
					new StringBuilder(" get Package been called, pkgtid is: ")
							.append(pkgtid)
							.toString());

		java.sql.PreparedStatement stmt = null;

	
		java.sql.ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(
					"SELECT PACKAGE_NAME\t, PACKAGE_DID, PACKAGE_DESCRIPTION,");
			sql.append(
					"IS_PH_TRUE, PH_XPDL_VERSION, PH_VENDOR, PH_CREATED, PH_DESCRIPTION, PH_DOCUMENTATION,");
			sql.append(
					"PH_PRIORITY_UNIT, PH_COST_UNIT, IS_RH_TRUE, RH_AUTHOR, RH_VERSION, RH_CODE_PAGE,");
			sql.append(
					"RH_COUNTRY_KEY, RH_PUB_STATUS, RH_RESPONSIBLES, CONFORMANCE_CLASS, IS_SCRIPT_TRUE, SCRIPT_TYPE,");
			sql.append("SCRIPT_VERSION, SCRIPT_GRAMMAR,STATUS ");
			// The getSchema() value is concatenated directly before the table name, so it must
			// carry its own trailing separator or be empty. The same rule applies to every query
			// in this class.
			sql.append(
					new StringBuilder("FROM ").append(this.getSchema()).append("WF_TMPL_PACKAGE  ")
							.append("WHERE PACKAGE_TID = ? ")
							.toString());

			stmt = conn.prepareStatement(sql.toString());

			// Only the SQL text is logged, never the bound parameter values.
			if (AbstractTemplateStore.sqlLog.isDebugEnabled())
				AbstractTemplateStore.sqlLog.debug(sql.toString());

		
			stmt.setString(1, pkgtid);
			rset = stmt.executeQuery();

			com.gallarel.template.object.Package pkg = null;

			// PACKAGE_TID is bound as the only filter, so one row is expected. If several rows
			// match, each builds a new Package and only the last one is kept and returned.
			while (rset.next()) {
				// Columns are read by position with i++, so the reads must stay in exactly the
				// order of the SELECT list. Adding, removing or reordering a column shifts every
				// read after it.
				int i = 1;

				String pkgName = rset.getString(i++);
				String pkgdid = rset.getString(i++);
				String pkgDesc = rset.getString(i++);

				int isPHTrue = rset.getInt(i++);
				String phXpdlVersion = rset.getString(i++);
				String phVendor = rset.getString(i++);
				Date phCreated = rset.getTimestamp(i++);
				String phDesc = rset.getString(i++);
				String phDoc = rset.getString(i++);
				String phPriorityUnit = rset.getString(i++);
				String phCostUnit = rset.getString(i++);

				int isRHTrue = rset.getInt(i++);
				String rhAuthor = rset.getString(i++);
				String rhVersion = rset.getString(i++);
				String rhCodePage = rset.getString(i++);
				String rhCountryKey = rset.getString(i++);
				String rhPubStatus = rset.getString(i++);
				String rhResponsibles = rset.getString(i++);

				// conformance class column is read but not used
				rset.getString(i++);

				int isScriptTrue = rset.getInt(i++);
				String scriptType = rset.getString(i++);
				String scriptVersion = rset.getString(i++);
				String scriptGrammar = rset.getString(i++);
				
				int status=rset.getInt(i++);

				// PackageHeader
				PackageHeader pkgHeader = null;
				// Optional parts are built only when their flag column equals exactly 1. Otherwise
				// pkgHeader and script stay null and are passed as null to the Package
				// constructor.
				if (isPHTrue == TRUE) {
					pkgHeader = new PackageHeader();
					pkgHeader.setCostUnit(phCostUnit);
					// setCreated and setXPDLVersion are skipped for null column values, so the
					// header keeps whatever it had before instead of receiving null.
					if (phCreated != null)
						pkgHeader.setCreated(phCreated);
					pkgHeader.setDescription(phDesc);
					pkgHeader.setDocumentation(phDoc);
					pkgHeader.setPriorityUnit(phPriorityUnit);
					pkgHeader.setVendor(phVendor);
					if (phXpdlVersion != null)
						pkgHeader.setXPDLVersion(phXpdlVersion);

				}// end header

				// Script
				Script script = null;
				if (isScriptTrue == TRUE) {
					script = new Script();
					script.setGrammar(scriptGrammar);
					script.setType(scriptType);
					script.setVersion(scriptVersion);

				}// end script obj

				pkg = new com.gallarel.template.object.Package(pkgdid, pkgName, pkgHeader, script);
				pkg.setDescription(pkgDesc);
				pkg.setPkgTID(pkgtid);
				// Redefinable header
				if (isRHTrue == TRUE) {
					BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
					redefinableHeader.setAuthor(rhAuthor);
					redefinableHeader.setCodepage(rhCodePage);
					redefinableHeader.setCountrykey(rhCountryKey);
					redefinableHeader.setPublicationStatus(PublicationStatus
							.stringToType(rhPubStatus));
					redefinableHeader.setResponsible(rhResponsibles);
					redefinableHeader.setVersion(rhVersion);
					pkg.setRedefinableHeader(redefinableHeader);
				}
				pkg.setStatus(status);

			}// end rs

			if (pkg == null)
				throw new TemplateNotExist("Package can not been found");

			// This runs only after a package row was found. getDataStructs throws TemplateNotExist
			// when the package has no data struct rows, so a package without structs is reported
			// as not existing. Its SQLException is turned into MFFoundationException by the catch
			// below.
			this.getDataStructs(pkgtid, pkg.getTypeDeclarations(),conn);
			this.getParticipants(pkgtid, pkg,conn);

			return pkg;
		}catch (java.sql.SQLException e) {
			log.fatal("Unable to download template for #"+pkgtid, e);
			throw new MFFoundationException(
					"Unable to download template for #"+pkgtid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

	}// end method

	/**
	 * Fills the package's participant maps keyed by PARTICIPANT_DID. Duplicate ids overwrite
	 * earlier names.
	 */
	private void getParticipants(String pkgtid, com.gallarel.template.object.Package pkg,Connection conn) throws java.sql.SQLException {
		try {
			log.debug("get participants ");		
			// create sql
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PARTICIPANT_DID, NAME, TYPE" + " FROM ").append(this
					.getSchema());

			sql.append("WF_TMPL_PARTICIPANT ");
			sql.append(" WHERE PACKAGE_TID = ? ");

			PreparedStatement stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			// set parameter into prepare statement
			stmt.setString(1, pkgtid);		
			// execute the sql
			ResultSet rs = stmt.executeQuery();
		
			String id = null;
			String name = null;
			String desc=null;
			int type = 0;			
			while (rs.next()) {
				id = rs.getString(1);
				name = rs.getString(2);
				type= rs.getInt(3);
				// Only TYPE values 5, 3 and 4 are stored, as humans, roles and organizations. Rows
				// with any other TYPE are silently skipped.
				if(type==5){
					pkg.getHumans().put(id, name);		
				}
				if(type==3){
					pkg.getRoles().put(id, name);	
				}
				if(type==4){
					pkg.getOrganizations().put(id, name);	
				}
			}
			

			rs.close();
			stmt.close();
		} catch (java.sql.SQLException e) {
			log.fatal(new StringBuilder("Unable to create new participants of pkg#").append(pkgtid).toString(), e);
			e.printStackTrace();
			throw new java.sql.SQLException("Unable to create new participants of pkg#"+pkgtid);

		} 
	}
	
	/**
	 * Puts one TypeDeclaration per STRUCT_DID into dataStrutMap and then fills each one's schema
	 * elements. A repeated STRUCT_DID replaces the earlier entry.
	 */
	public void getDataStructs(
			String pkgtid, 
			HashMap dataStrutMap,
			Connection conn)throws TemplateNotExist, java.sql.SQLException {
		
				
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rset = null;
		try {

		
			String sql = new StringBuilder(
					"SELECT STRUCT_DID, STRUCT_NAME, DESCRIPTION ")
			.append("FROM ").append(this.getSchema())
			.append("WF_TMPL_DATA_STRUCT ")
			.append("WHERE PACKAGE_TID = ? ")
			.toString();

			if (AbstractTemplateStore.sqlLog.isDebugEnabled())
				AbstractTemplateStore.sqlLog.debug(sql.toString());

			stmt = conn.prepareStatement(sql);

	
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

				typeDeclaration = new TypeDeclaration(structdid,
						structName, schemaType);
				dataStrutMap.put(structdid, typeDeclaration);
			}
			
			// Members are loaded for every key in the map, including entries the caller put there
			// before this call. Each value must be a TypeDeclaration whose type is a SchemaType,
			// or the casts fail.
			if (dataStrutMap != null) {

				Iterator iter = dataStrutMap.keySet().iterator();
				while (iter.hasNext()) {
					String id = (String) iter.next();
					TypeDeclaration type = (TypeDeclaration) dataStrutMap.get(id);
					// Now load the members
					this.getDataStructMembers(pkgtid, id,
							((SchemaType) type.getType()).getSchemaElements(),conn);

				}

			}

			// typeDeclaration holds the last row read, so it is null only when the query returned
			// no rows. The check comes after member loading, so for zero rows it fails with
			// TemplateNotExist.
			if (typeDeclaration == null)
				throw new TemplateNotExist(
						"TypeDeclaration can not been found");
		
			
		}catch (java.sql.SQLException e) {
			log.fatal("Unable to find dataStructs for #"+pkgtid, e);
			throw new java.sql.SQLException("Unable to find dataStructs for #"+pkgtid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		
	}// end method

	/**
	 * Appends to the caller's list and does not clear it, so repeated calls accumulate. No rows
	 * adds nothing and raises no error.
	 */
	public void getSwimlines(String ptid, String actSetDid, List swimlines,Connection conn) throws java.sql.SQLException {
		log.debug(new StringBuilder("try to get swimlines for ptid is: ").append(ptid).append(" actSetDid is: ").append(actSetDid).toString());
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {					
			// create sql
			StringBuffer sql = new StringBuffer();
			sql.append(
					"SELECT ID, NAME, DESC2, ORIEN_TYPE, X_VALUE, Y_VALUE, WIDTH_VALUE, HEIGHT_VALUE ");		
			sql.append(new StringBuilder(" FROM ")
			.append(this.getSchema()).append("WF_TMPL_SWIMLINE WHERE PROCESS_TID = ? AND ACTIVITYSET_DID = ? ").toString());
		
			stmt = conn.prepareStatement(sql.toString());
		
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, ptid);
			stmt.setString(2, actSetDid);
			rs = stmt.executeQuery();
			String id, name, desc;
			int xValue, yValue, widthValue, heightValue, orienType;
			Swimline swimline=null;
			while (rs.next()) {
				int i = 1;
				id = rs.getString(i++);
				name = rs.getString(i++);
				desc = rs.getString(i++);
				orienType = rs.getInt(i++);				
				xValue = rs.getInt(i++);
				yValue = rs.getInt(i++);
				widthValue = rs.getInt(i++);
				heightValue = rs.getInt(i++);	
				swimline=new Swimline(id, name);
				swimline.setDescription(desc);
				// ORIEN_TYPE is stored as an int and mapped through OrienType.valueToType.
				swimline.setOrienType(OrienType.valueToType(orienType));
				swimline.setX(xValue);
				swimline.setY(yValue);
				swimline.setWidth(widthValue);
				swimline.setHeight(heightValue);
				swimlines.add(swimline);
				
			}					
		} catch (java.sql.SQLException e) {
			log.fatal(new StringBuilder("Unable to get swimlines for ptid is: ").append(ptid).append(" actSetDid is: ").append(actSetDid).toString(), e);
			throw new java.sql.SQLException("Unable to get swimlines for ptid is: "+ptid +" actSetDid is: "+actSetDid);
		} finally {
			
			try {
			
				if (rs != null) 
					rs.close();
			} catch (Exception ex) {					
			}
			try {
				if(stmt!=null)
					stmt.close();
			} catch (Exception ex) {
				
			}
						
		}

	}
	
	//--------------------------------------------------------------------------
	// get admin
	//--------------------------------------------------------------------------
	private void getProcessAdmins(String ptid, List administrators,Connection conn) throws java.sql.SQLException {
		// Appends one ProcessAdminInfo per row of the process to the caller's list.
		log.debug(new StringBuilder("try to get process admins for ptid is: ").append(ptid).toString());
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
				
		try {	
			log.debug(new StringBuilder("get ace of ptid is: ").append(ptid).toString());
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT NAME, ASSIGN_TYPE, USER_TYPE, USER_VALUE, IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE ");						
			sql
			.append(new StringBuilder(" FROM ")
					.append(this.getSchema())
					.append("WF_TMPL_PROCESS_ADMIN WHERE PROCESS_TID = ?  ")
					.toString());
		
			stmt = conn.prepareStatement(sql.toString());
		
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, ptid);
			rs = stmt.executeQuery();
			String name, userValue, roleValue;
			int isRole, assignType, userType, roleType, dep, depType;
			String depValue;
			ProcessAdminInfo adminInfo=null;			
			while (rs.next()) {
				int i = 1;
				name = rs.getString(i++);
				assignType=rs.getInt(i++);
				userType=rs.getInt(i++);
				userValue=rs.getString(i++);
				isRole=rs.getInt(i++);
				roleType=rs.getInt(i++);
				roleValue=rs.getString(i++);
				dep=rs.getInt(i++);
				depType=rs.getInt(i++);
				depValue=rs.getString(i++);
				adminInfo=new ProcessAdminInfo();
				adminInfo.setName(name);
				adminInfo.setType(AssignTaskType.valueToType(assignType));
				adminInfo.setUserType(ValueFromType.valueToType(userType));
				adminInfo.setUserValue(userValue);
				// Only the value 1 sets the role and department flags. Any other stored value,
				// including 0, reads as false.
				adminInfo.setRoleFlag(isRole==1);
				adminInfo.setRoleType(ValueFromType.valueToType(roleType));
				adminInfo.setRoleValue(roleValue);
				adminInfo.setDepFlag(dep==1);
				adminInfo.setDepType(ValueFromType.valueToType(depType));
				adminInfo.setDepValue(depValue);
				administrators.add(adminInfo);						
			}			
		} catch (java.sql.SQLException e) {
			log.fatal(new StringBuilder("Unable to get process admins for ptid is: ").append(ptid).toString(), e);
			throw new java.sql.SQLException("Unable to get  process admins for ptid is: "+ptid);
		} finally {
			
			try {
			
				if (rs != null) 
					rs.close();
			} catch (Exception ex) {					
			}
			try {
				if(stmt!=null)
					stmt.close();
			} catch (Exception ex) {
				
			}
						
		}

	}
	
	// get pkg ids of same pkg did
	public List getPkgTIDsOfSamePDID(String pdid,Connection conn) throws java.sql.SQLException {
		
		// Returns every PACKAGE_TID that shares the given PACKAGE_DID, in no fixed order. The list
		// is empty, not null, when none match.
		log.debug(new StringBuilder("try to get process template ids of same pkg did: ").append(pdid).toString());
				
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		
		try {					
			// create sql
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT PACKAGE_TID  ");			
			sql
			.append(new StringBuilder(" FROM ")
					.append(this.getSchema())
					.append("WF_TMPL_PACKAGE WHERE PACKAGE_DID = ?  ")
					.toString());
		
			stmt = conn.prepareStatement(sql.toString());
		
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pdid);
				
			rs = stmt.executeQuery();
										
			List pkgTids=new ArrayList();
			
			
			while (rs.next()) {
				String pkgTid=rs.getString(1);
				pkgTids.add(pkgTid);					
			}	
			
			
			
			return pkgTids;			
		} catch (java.sql.SQLException e) {
			log.fatal(new StringBuilder("Unable to get process template ids of same pkg did: ").append(pdid).toString(), e);
			throw new java.sql.SQLException("Unable to get process template ids of same pkg did: "+pdid);
		} finally {
			
			try {
			
				if (rs != null) 
					rs.close();
			} catch (Exception ex) {					
			}
			try {
				if(stmt!=null)
					stmt.close();
			} catch (Exception ex) {
				
			}
						
		}

	}

	/**
	 * Appends the members of one struct to memberList, scoped by both package and struct id,
	 * because struct ids are only looked up together with the package.
	 */
	public void getDataStructMembers(
			String pkgtid,
			String structdid,
			List memberList,
			Connection conn) throws java.sql.SQLException {

		if (log.isDebugEnabled())
			log.debug(new StringBuilder(
					" getDataStructMembers been called, pkgtid is: ").append(
					pkgtid).append(", structdid is: ").append(structdid)
					.toString());
		
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rset = null;

		try {
			
			String sql = new StringBuilder(
					"SELECT MEMBER_NAME, DESCRIPTION, KIND,").append(
					"BASIC_TYPE,ARRAY_SIZE, DECLARE_TYPE_DID FROM ").append(
							this.getSchema()).append(
							"WF_TMPL_STRUCT_MEMBER ").append(
							"WHERE PACKAGE_TID = ? AND STRUCT_DID = ? ")
					.toString();

			stmt = conn.prepareStatement(sql);

			if (AbstractTemplateStore.sqlLog.isDebugEnabled())
				AbstractTemplateStore.sqlLog.debug(sql.toString());
		
			stmt.setString(1,pkgtid);
			stmt.setString(2,structdid);

			rset = stmt.executeQuery();

			SchemaElement schemaElement = null;
			while (rset.next()) {
				int i = 1;
				String memberName = rset.getString(i++);
				String desc = rset.getString(i++);
				int kind = rset.getInt(i++);
				int basicType = rset.getInt(i++);
				int arraySize = rset.getInt(i++);
				String declareDID = rset.getString(i++);

				// KIND and BASIC_TYPE are ints mapped through DataType.valueToType and
				// BasicType.valueToType. ARRAY_SIZE reads as 0 when the column is NULL.
				schemaElement = new SchemaElement(memberName, DataType
						.valueToType(kind), BasicType.valueToType(basicType),
						desc, arraySize);

				schemaElement.setDeclareId(declareDID);

				// Add the item of the members
				memberList.add(schemaElement);
			}
			if (rset != null)
				rset.close();
			// Setting these to null after closing keeps the finally block from closing them a
			// second time on the normal path.
			rset = null;
	
			if (stmt != null)
				stmt.close();
			stmt = null;
			
		} catch (java.sql.SQLException e) {
			log.fatal("Unable to find Struct members for #"+structdid, e);
			throw new java.sql.SQLException("Unable to find Struct members for #"+structdid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

	}// end getDataStructMembers
	
	
	/**
	 * Builds a WHERE fragment with ? placeholders and no bound values. The caller binds in this
	 * order: userId, each depId, each title, and then, only when both lists are non-empty, every
	 * depId and every title again for the IN lists. Example: 2 depIds and 3 titles give 1 + 2 + 3
	 * + 2 + 3 = 11 parameters. With both lists empty only the USER_ID clause is returned, needing
	 * 1 parameter. Neither list may be null.
	 */
	public String generateCriteria(String userId, List depIds, List titles, int type) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("generate criteria for check ACE ");
		}
		StringBuffer sql=new StringBuffer();			
		sql.append(" (USER_ID = ? AND AssignWorkerType <> 8 ) ");
		
		// Each department and each title adds its own OR'ed clause, with one placeholder each.
		StringBuffer groupCriteria=new StringBuffer();	
		for(int i=0;i<depIds.size();i++){
			if(groupCriteria.length()>0)
				groupCriteria.append(" OR ");		
			groupCriteria.append(" ( DEP_ID = ? AND (AssignWorkerType = 8 AND IS_SET_ROLE=0) ) ");
		}
			
		StringBuffer titleCriteria=new StringBuffer();
		for(int i=0;i<titles.size();i++){
			if(titleCriteria.length()>0)
				titleCriteria.append(" OR ");
			titleCriteria.append(" ( ROLE_ID = ? AND (AssignWorkerType = 8 AND IS_SET_DEP=0) ) ");			
		}
		
		StringBuffer jobCriteria=new StringBuffer();		
		// The combined department-and-role clause is needed only when both lists have entries. An
		// empty IN ( ) list would not be valid SQL.
		if(depIds.size()>0&&titles.size()>0){			
			jobCriteria.append(" ( (AssignWorkerType = 8 AND IS_SET_DEP=1 AND IS_SET_ROLE=1) ");
			jobCriteria.append(" AND DEP_ID IN ( ");
			for(int i=0;i<depIds.size();i++){
				if(i>0)
					jobCriteria.append(",");
				jobCriteria.append("?");				
			}
			jobCriteria.append(" ) ");
			
			jobCriteria.append(" AND ROLE_ID IN ( ");
			for(int i=0;i<titles.size();i++){
				if(i>0)
					jobCriteria.append(",");
				jobCriteria.append("?");				
			}
			jobCriteria.append(" ) ) ");
		}
		if(depIds.size()>0){
			sql.append(" OR ( ");			
			sql.append(groupCriteria.toString());
			sql.append(" ) ");			
		}
		
		if(titles.size()>0){
			sql.append(" OR ( ");			
			sql.append(titleCriteria.toString());
			sql.append(" ) ");			
		}
			
		if(depIds.size()>0&&titles.size()>0){
			sql.append(" OR ");
			sql.append(jobCriteria);
		}
		
		return sql.toString();
	}		

}
