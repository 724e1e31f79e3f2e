/*
 * Builds a boolean filter fragment that selects the tasks visible to a user, in two forms.
 * getTaskSqlCriteria uses column names such as USER_ID and TASK_TYPE, and getTaskObjCriteria uses
 * property names such as userId and taskType; each delegates to a private generator with the same
 * structure. The fragment ORs a personal clause with clauses for each department, each role, every
 * department-role combination and each position. It is wrapped in parentheses so that callers can
 * AND it into a larger condition, and every id goes through escape before being quoted.
 */
package com.gallarel.client;

import com.gallarel.api.identity.MFRole;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.TaskType;
import com.gallarel.engine.foundation.MFFoundationException;

import java.util.Iterator;
import java.util.List;

public class TaskUtil {
	
	/**
	 * The user and its dep, role and position lists must be non-null; an empty list only drops its
	 * own clause.
	 */
	public String getTaskSqlCriteria(MFUser user){
		return generateSqlCriteria(user);
	}
	
	public String getTaskObjCriteria(MFUser user){
		return generateObjCriteria(user);
	}
	
	// doubles single quotes so an id cannot end the quoted literal
	private static String escape(String value) {
		// Backslashes are doubled as well, so a\'b becomes a\\''b. A null id is returned
		// unchanged, and the caller's concatenation then writes it as the text null between the
		// quotes.
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * MFFoundationException must be unchecked, since the public wrapper calls this method without
	 * declaring it. User "u1" with deps [d1,d2], roles [r1] and no positions yields ( user clause
	 * OR ( d1 clause OR d2 clause ) OR ( r1 clause ) OR ( ( ( DEP_ID='d1' OR DEP_ID='d2' ) AND (
	 * ROLE_ID='r1' ) AND TASK_TYPE = DEPANDROLE_TYPE ) ) ).
	 */
	private String generateSqlCriteria(MFUser user) throws MFFoundationException{
		String userId = user.getUserId();
		List depIds = user.getDepIds();
		List roleIds = user.getRoleIds();
		List positions = user.getPositions();
		
		StringBuffer sql = new StringBuffer();
		
		// The user clause is always written first, so every later group can simply be prefixed
		// with OR.
		sql.append(" ( ( USER_ID = '"+escape(userId)+"' AND TASK_TYPE = ");
		sql.append(TaskType.USER_TYPE);
		sql.append(" ) ");
		
		StringBuffer groupCriteria = new StringBuffer();
		for (Iterator depIter = depIds.iterator(); depIter.hasNext();) {
			String depId = (String)depIter.next();
			// The separator is added only once the buffer already holds a clause, so no group
			// starts with OR.
			if (groupCriteria.length() > 0)
				groupCriteria.append(" OR ");
			groupCriteria.append(" ( DEP_ID = '"+escape(depId)+"' AND TASK_TYPE = ");
			groupCriteria.append(TaskType.DEP_TYPE);
			groupCriteria.append(" ) ");
		}
		
		StringBuffer titleCriteria = new StringBuffer();
		for (Iterator roleIter = roleIds.iterator(); roleIter.hasNext();) {
			String roleId = (String)roleIter.next();
			if (titleCriteria.length() > 0)
				titleCriteria.append(" OR ");
			titleCriteria.append(" ( ROLE_ID = '"+escape(roleId)+"' AND TASK_TYPE = ");
			titleCriteria.append(TaskType.ROLE_TYPE);
			titleCriteria.append(" ) ");
		}				
		
		StringBuffer jointCriteria = new StringBuffer();
		// Built only when the user has at least one department and one role. It matches DEPANDROLE
		// tasks whose department is any of the user's departments and whose role is any of the
		// user's roles, so 2 departments and 3 roles cover all 6 pairs in one clause.
		if (depIds.size() >= 1 && roleIds.size() >= 1) {
			StringBuffer depIdsStr = new StringBuffer();
			boolean isFirst = true;
			for (Iterator depJointIter = depIds.iterator(); depJointIter
					.hasNext();) {
				String depId = (String) depJointIter.next();
				// isFirst suppresses the OR before the first id, the same job the length checks do
				// above.
				if (isFirst == true) {
				} else {
					depIdsStr.append(" OR ");
				}
				depIdsStr.append(" DEP_ID='" + escape(depId) + "' ");
				isFirst = false;
			}

			isFirst = true;
			StringBuffer roleIdsStr = new StringBuffer();
			for (Iterator roleJointIter = roleIds.iterator(); roleJointIter
					.hasNext();) {
				String roleId = (String) roleJointIter.next();
				if (isFirst == true) {
				} else {
					roleIdsStr.append(" OR ");
				}
				roleIdsStr.append(" ROLE_ID='" + escape(roleId) + "' ");
				isFirst = false;
			}

			jointCriteria.append(" ( (");
			jointCriteria.append(depIdsStr);
			jointCriteria.append(" ) AND ( ");
			jointCriteria.append(roleIdsStr);
			jointCriteria.append(" ) AND TASK_TYPE = ");
			jointCriteria.append(TaskType.DEPANDROLE_TYPE);
			jointCriteria.append(" ) ");
		}

		// Each position contributes its limit department and its role as one exact pair with the
		// DEPANDROLE type. A position therefore matches regardless of whether those ids appear in
		// depIds or roleIds.
		StringBuffer positionCriteria = new StringBuffer();
		for (Iterator positionIter = positions.iterator(); positionIter
				.hasNext();) {
			MFRole position = (MFRole) positionIter
					.next();
			if (positionCriteria.length() > 0)
				positionCriteria.append(" OR ");
			positionCriteria.append(" ( DEP_ID = '" + escape(position.getLimitDepId()) + "' AND ROLE_ID='"
					+ escape(position.getRoleId()) + "' AND TASK_TYPE = ");
			positionCriteria.append(TaskType.DEPANDROLE_TYPE);
			positionCriteria.append(" ) ");
		}			
		
		// A group is appended only when it is non-empty, which avoids writing an empty OR ( )
		// group.
		if(depIds.size()>=1){
			sql.append(" OR ( ");
			sql.append(groupCriteria.toString());
			sql.append(" ) ");
		}

		if(roleIds.size()>=1){
			sql.append(" OR ( ");
			sql.append(titleCriteria.toString());
			sql.append(" ) ");
		}

		if(jointCriteria.length()>0){
			sql.append(" OR ( ");
			sql.append(jointCriteria.toString());
			sql.append(" ) ");
		}

		if(positionCriteria.length()>0){
			sql.append(" OR ( ");
			sql.append(positionCriteria.toString());
			sql.append(" ) ");
		}				
		
		// This closes the parenthesis opened together with the user clause.
		sql.append(" ) ");
		
		return sql.toString();
	}
	
	/**
	 * Mirrors generateSqlCriteria clause for clause, with property names in place of column names;
	 * the two filters select the same tasks only while their structures match.
	 */
	private String generateObjCriteria(MFUser user) throws MFFoundationException{
		String userId = user.getUserId();
		List depIds = user.getDepIds();
		List roleIds = user.getRoleIds();
		List positions = user.getPositions();
		
		StringBuffer sql = new StringBuffer();
		
		sql.append(" ( ( userId = '"+escape(userId)+"' AND taskType = ");
		sql.append(TaskType.USER_TYPE);
		sql.append(" ) ");
		
		StringBuffer groupCriteria = new StringBuffer();
		for (Iterator depIter = depIds.iterator(); depIter.hasNext();) {
			String depId = (String)depIter.next();
			if (groupCriteria.length() > 0)
				groupCriteria.append(" OR ");
			groupCriteria.append(" ( depId = '"+escape(depId)+"' AND taskType = ");
			groupCriteria.append(TaskType.DEP_TYPE);
			groupCriteria.append(" ) ");
		}		
		
		StringBuffer titleCriteria = new StringBuffer();
		for (Iterator roleIter = roleIds.iterator(); roleIter.hasNext();) {
			String roleId = (String)roleIter.next();
			if (titleCriteria.length() > 0)
				titleCriteria.append(" OR ");
			titleCriteria.append(" ( roleId = '"+escape(roleId)+"' AND taskType = ");
			titleCriteria.append(TaskType.ROLE_TYPE);
			titleCriteria.append(" ) ");
		}				
		
		StringBuffer jointCriteria = new StringBuffer();
		// As in the SQL form, the combination clause needs both lists to be non-empty.
		if (depIds.size() >= 1 && roleIds.size() >= 1) {
			StringBuffer depIdsStr = new StringBuffer();
			boolean isFirst = true;
			for (Iterator depJointIter = depIds.iterator(); depJointIter
					.hasNext();) {
				String depId = (String) depJointIter.next();
				if (isFirst == true) {
				} else {
					depIdsStr.append(" OR ");
				}
				depIdsStr.append(" depId='" + escape(depId) + "' ");
				isFirst = false;
			}

			isFirst = true;
			StringBuffer roleIdsStr = new StringBuffer();
			for (Iterator roleJointIter = roleIds.iterator(); roleJointIter
					.hasNext();) {
				String roleId = (String) roleJointIter.next();
				if (isFirst == true) {
				} else {
					roleIdsStr.append(" OR ");
				}
				roleIdsStr.append(" roleId='" + escape(roleId) + "' ");
				isFirst = false;
			}

			jointCriteria.append(" ( (");
			jointCriteria.append(depIdsStr);
			jointCriteria.append(" ) AND ( ");
			jointCriteria.append(roleIdsStr);
			jointCriteria.append(" ) AND taskType = ");
			jointCriteria.append(TaskType.DEPANDROLE_TYPE);
			jointCriteria.append(" ) ");
		}

		StringBuffer positionCriteria = new StringBuffer();
		for (Iterator positionIter = positions.iterator(); positionIter
				.hasNext();) {
			MFRole position = (MFRole) positionIter
					.next();
			if (positionCriteria.length() > 0)
				positionCriteria.append(" OR ");
			positionCriteria.append(" ( depId = '" + escape(position.getLimitDepId()) + "' AND roleId='"
					+ escape(position.getRoleId()) + "' AND taskType = ");
			positionCriteria.append(TaskType.DEPANDROLE_TYPE);
			positionCriteria.append(" ) ");
		}				
		
		// With no departments and no roles, only the user clause and any position clauses remain
		// inside the outer parentheses.
		if(depIds.size()>=1){
			sql.append(" OR ( ");
			sql.append(groupCriteria.toString());
			sql.append(" ) ");
		}

		if(roleIds.size()>=1){
			sql.append(" OR ( ");
			sql.append(titleCriteria.toString());
			sql.append(" ) ");
		}

		if(jointCriteria.length()>0){
			sql.append(" OR ( ");
			sql.append(jointCriteria.toString());
			sql.append(" ) ");
		}

		if(positionCriteria.length()>0){
			sql.append(" OR ( ");
			sql.append(positionCriteria.toString());
			sql.append(" ) ");
		}				
		
		sql.append(" ) ");
		
		return sql.toString();
	}
	
}
