package com.gallarel.engine.foundation.task;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.QueryBizField;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.app.MAppContext;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.util.CommonUtil;

import form.MFORMCONTEXT;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 任务数据库操作类
 * 包括ValueObject和ResultSet的转换;查询条件的生成
 *
 */
public class AbstractTaskStore
{
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * lest load机制下获取最小负载的执行者
	 * @param atid String
	 * @param userIds Set
	 * @return String
	 * @throws MFFoundationException
	 */
	public String getOwnerOfLestLoad(String atid, Set userIds,Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder("get owner of lest load for activity template #").append(atid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("select USER_ID,count(*) from ").append(getSchema()).append("WF_INS_TASK WHERE ").toString());
			sql.append(" ACTIVITY_TMPL_ID = ?  AND STATUS =1");

			//对用户进行过滤
			StringBuffer wherePart = new StringBuffer();
			for (int i=0;i<userIds.size();i++){
				if (wherePart.length() == 0) {
					wherePart.append(" USER_ID = ? ");
				} else {
					wherePart.append(" OR USER_ID = ? ");
				}
			}
			if (wherePart.length() > 0) {
				sql.append(" AND ( ");
				sql.append(wherePart.toString());
				sql.append(" ) ");
			}
			sql.append(" GROUP BY USER_ID ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, atid);
			int i=1;
			Iterator iter = userIds.iterator();
			while (iter.hasNext()){
				String id = (String)iter.next();
				i=i+1;
				stmt.setString(i, id);
			}
			rset = stmt.executeQuery();
			String minUserId = null;
			int minNumber = 0;
			int k = 1;
			while (rset.next()){
				String owner = rset.getString(1);
				int number = rset.getInt(2);
				if(k==1 || number < minNumber){
					minNumber = number;
					minUserId   = owner;
				}
				k++;
				userIds.remove(owner);
			}
			if(userIds.size()>0){//存在查询不到没有task分配的用户，需要添加到列表中
				minUserId = (String)userIds.iterator().next();
			}
			return minUserId;

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("get owner of lest load for activity template #").append(atid).toString(),e);
			throw new MFFoundationException(new StringBuilder("get owner of lest load for activity template #").append(atid).toString());
		} finally {
			try{
				if(rset!=null)rset.close();
				if(stmt!=null)stmt.close();
			}catch (SQLException e1){
				e1.printStackTrace();
			}
		}

	}

	/**
	 * 根据过滤器获取当前用户的可以执行的任务
	 * filter是一个标准的sql语句，用以查询，这里的语句作为and的第二个表达式插入
	 *
	 * @param filter 查询语句
	 * @return List
	 */
	public List queryTasks(MFUser user, String filter, String sortFilter,String sessionId,boolean isAuthed,Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder(",query a tasks of userId#").append(user.getUserId()).append(",filter#").append(filter).append(", sortFilter is:").append(sortFilter).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			//根据过滤条件,查询满足条件的任务
			//首先,获得查询字符串

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_INS_TASK ").toString());

			//首先，把where字段加上
			if(isAuthed || !CommonUtil.isNullOrEmpty(filter) || MAppProperties.getInstance().isTenantEnable() || MAppProperties.getInstance().isGroupEnable())
				sql.append(" WHERE ");

			//清晰识别安全字段
			if(isAuthed){
				String securityStr = this.generateCriteria(user.getUserId(), user.getTotalDepIds(),user.getRoleIds(),user.getPositions());
				sql.append(securityStr);
			}
			//用户过滤条件
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				if(isAuthed){
					whereFilter.append(" AND ( ");
					whereFilter.append(filter);
					whereFilter.append(" ) ");
				}else{
					whereFilter.append(" ( ");
					whereFilter.append(filter);
					whereFilter.append(" ) ");
				}
			}
			//易用识别租户字段
			if (MAppProperties.getInstance().isTenantEnable()) {
				if(isAuthed || whereFilter.length() > 0){
					whereFilter.append(" AND ");
				}
				whereFilter.append(new StringBuilder(" TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
			}
			//易用识别机构字段
			if (MAppProperties.getInstance().isGroupEnable()) {
				if(isAuthed || whereFilter.length() > 0){
					whereFilter.append(" AND ");
				}
				whereFilter.append(new StringBuilder(" ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
			}
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}
			if(whereFilter != null){
				sql.append(whereFilter.toString());
			}
			String dbType = MFORMCONTEXT.getFormProperties().getDbType();
			String sqlString = sql.toString();
			if("MySql".equalsIgnoreCase(dbType)){
				stmt = conn.prepareStatement(sql.toString());
			}else{
				if(sqlString.indexOf("RECEIVED_DATE") != -1){
					sqlString = sqlString.replace("RECEIVED_DATE", "to_char(RECEIVED_DATE, 'yyyy-mm-dd hh24:mi:ss')");
				}

			}

			stmt = conn.prepareStatement(sqlString);
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i = 0;
			//查询
			if(isAuthed){
				i = this.setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();
			List taskList = new ArrayList();
			TaskVO task = null;
			while (rset.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}
			return taskList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to query tasks offilter#").append(filter).toString(),e);
			throw new MFFoundationException(new StringBuilder("Unable to query tasks offilter#").append(filter).toString());
		} finally {
			try{
				if(rset!=null)rset.close();
				if(stmt!=null)stmt.close();
			}catch (SQLException e1){
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 根据过滤器获取当前用户的可以执行的任务
	 * filter是一个标准的sql语句，用以查询，这里的语句作为and的第二个表达式插入
	 *
	 * @param filter 查询语句
	 * @return List
	 */
	public List queryTasks(MFUser user, QueryBizTaskModel queryModel, String filter, String sortFilter,String sessionId,boolean isAuthed,Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder(",query tasks of userId#").append(user.getUserId()).append(",filter#").append(filter).append(", sortFilter is:").append(sortFilter).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			//根据过滤条件,查询满足条件的任务
			//首先,获得查询字符串

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
			sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
			sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK ");
			sql.append(",t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");

			//添加业务字段
			List queryFields = queryModel.getQueryBizFields();
			Iterator iter = queryFields.iterator();

			while (iter.hasNext()){
				QueryBizField field = (QueryBizField)iter.next();
				String colName = field.getColName();
				sql.append(new StringBuilder(",bo.").append(colName).toString());
				sql.append(new StringBuilder(" AS B_").append(colName).toString());

			}
			//首先将业务表关联加上
			sql.append(getFromStr(queryModel));

			if(isAuthed || !CommonUtil.isNullOrEmpty(filter))
				sql.append(" WHERE ");

			//添加表关联
			sql.append(queryModel.getAssosiationFilter());

			//清晰识别安全字段
			if(isAuthed){

				sql.append(" AND (");
				String securityStr = this.generateTOCriteria(user.getUserId(), user.getTotalDepIds(),user.getRoleIds(),user.getPositions());
				sql.append(securityStr);
				sql.append(" ) ");
			}
			//用户过滤条件
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				if(isAuthed){
					whereFilter.append(" AND ( ");
					whereFilter.append(filter);
					whereFilter.append(" ) ");
				}else{
					whereFilter.append(filter);
				}
			}
			//易用识别租户字段
			if (MAppProperties.getInstance().isTenantEnable()) {
				whereFilter.append(" AND ");
				whereFilter.append(new StringBuilder(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
			}
			//易用识别机构字段
			if (MAppProperties.getInstance().isGroupEnable()) {
				whereFilter.append(" AND ");
				whereFilter.append(new StringBuilder(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
			}
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}
			if(whereFilter != null){
				sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i = 0;
			//查询
			if(isAuthed){
				i = this.setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();
			List taskList = getListFromResult(queryModel, rset);

			return taskList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to query tasks offilter#").append(filter).toString(),e);
			throw new MFFoundationException(new StringBuilder("Unable to query tasks offilter#").append(filter).toString());
		} finally {
			try{
				if(rset!=null)rset.close();
				if(stmt!=null)stmt.close();
			}catch (SQLException e1){
				e1.printStackTrace();
			}
		}
	}

	protected String getFromStr(QueryBizTaskModel queryModel)
	{
		StringBuffer sql = new StringBuffer();
		sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_INS_TASK t, ").toString());
		sql.append(queryModel.getBizTableName());
		sql.append(" bo ");

		return sql.toString();
	}

	protected String getFromHisStr(QueryBizTaskModel queryModel)
	{
		StringBuffer sql = new StringBuffer();
		sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_HIS_TASK t, ").toString());
		sql.append(queryModel.getBizTableName());
		sql.append(" bo WHERE 1=1 ");

		return sql.toString();
	}


	/**
	 * 根据过滤器获取当前用户的历史任务中的信息
	 * filter是一个标准的sql语句，用以查询，这里的语句作为and的第二个表达式插入
	 *
	 * @param filter 查询语句
	 * @return List
	 */
	public List queryTaskHistorys(MFUser user, QueryBizTaskModel queryModel, String filter, String sortFilter,String sessionId,boolean isAuthed,Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder(",query history tasks of userId#").append(user.getUserId()).append(",filter#").append(filter).append(", sortFilter is:").append(sortFilter).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			//根据过滤条件,查询满足条件的任务
			//首先,获得查询字符串

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
			sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
			sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK ");
			sql.append(",t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");

			//添加业务字段
			List queryFields = queryModel.getQueryBizFields();
			Iterator iter = queryFields.iterator();

			while (iter.hasNext()){
				QueryBizField field = (QueryBizField)iter.next();
				String colName = field.getColName();
				sql.append(new StringBuilder(",bo.").append(colName).toString());
				sql.append(new StringBuilder(" AS B_").append(colName).toString());

			}
			//首先将业务表关联加上
			sql.append(getFromHisStr(queryModel));
			//添加表关联
			sql.append(queryModel.getAssosiationFilter());

			//清晰识别安全字段
			if(isAuthed){
				sql.append(" AND (");
				String securityStr = this.generateTOCriteria(user.getUserId(), user.getTotalDepIds(),user.getRoleIds(),user.getPositions());
				sql.append(securityStr);
				sql.append(" ) ");
			}
			//用户过滤条件
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append(" AND ( ");
				whereFilter.append(filter);
				whereFilter.append(" ) ");
			}
			//易用识别租户字段
			if (MAppProperties.getInstance().isTenantEnable()) {
				whereFilter.append(" AND ");
				whereFilter.append(new StringBuilder(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
			}
			//易用识别机构字段
			if (MAppProperties.getInstance().isGroupEnable()) {
				whereFilter.append(" AND ");
				whereFilter.append(new StringBuilder(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
			}
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}
			if(whereFilter != null){
				sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i = 0;
			//查询
			if(isAuthed){
				i = this.setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();
			List taskList = getListFromResult(queryModel, rset);

			return taskList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to query his tasks offilter#").append(filter).toString(),e);
			throw new MFFoundationException(new StringBuilder("Unable to query his tasks offilter#").append(filter).toString());
		} finally {
			try{
				if(rset!=null)rset.close();
				if(stmt!=null)stmt.close();
			}catch (SQLException e1){
				e1.printStackTrace();
			}
		}
	}

	protected List getListFromResult(QueryBizTaskModel queryModel, ResultSet rset)
	{
		//处理返回结果
		List taskList = new ArrayList();

		List queryFields = queryModel.getQueryBizFields();

		Object bizObj = null;
		Class bizCls = null;
		//新得到instance实例
		try{
			bizCls = Class.forName(queryModel.getBizCls());
			TaskVO task = null;
			while (rset.next()){
				task = new TaskVO();
				bizObj = bizCls.newInstance();
				int k = getTaskVOFromResultSet(rset, (TaskVO)bizObj);
				Iterator iter = queryFields.iterator();
				while (iter.hasNext()){
					QueryBizField field = (QueryBizField)iter.next();
					String proName = field.getPropertyName();
					int typeValue = field.getColType();
					Object value = null;
					// 1:字符串 2:double 3:int 4:long 5:时间戳 6:布尔
					switch(typeValue){
						case 1: k++; value = rset.getString(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;
						case 2: k++; value = rset.getDouble(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;
						case 3: k++; value = rset.getInt(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;
						case 4: k++; value = rset.getLong(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;
						case 5: k++; value = rset.getTimestamp(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;
						case 6: k++; value = rset.getBoolean(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;

						default: throw new SQLException("This type isn't supported!");
					}

				}
				taskList.add(bizObj);
			}
			return taskList;
		}catch(Exception e){
			e.printStackTrace();
		}

		return taskList;
	}

	private void setBizProperty(Class bizCls,Object bizObj, String proName, Object value) throws MFFoundationException
	{
		try{
			Field[] fields = bizCls.getFields();
			for (int i=0;i<fields.length;i++){
				Field field = fields[i];
			}
			Field boField = bizCls.getDeclaredField(proName);
			if(boField == null){
				boField = bizCls.getField(proName);
			}
			String firstLetter = proName.substring(0,1).toUpperCase();
			String setMethodName = new StringBuilder("set").append(firstLetter).append(proName.substring(1)).toString();
			Method setMethod = bizCls.getMethod(setMethodName,boField.getType());
			setMethod.invoke(bizObj,value);
		}catch(Exception e){
			e.printStackTrace();
			throw new MFFoundationException(new StringBuilder("Invalid property:").append(proName).toString());
		}
	}
}
