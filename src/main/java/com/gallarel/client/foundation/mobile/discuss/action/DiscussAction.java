/*
 * Serves three mobile listing requests: the discussions the current user may see, the same limited
 * to one column, and the discussion columns themselves. Both discussion queries restrict uuid to
 * AuthorityBO grants matched by authorCondition, which is built from the user's id, departments,
 * roles and positions in MFormContext. Each request reads an optional keyword, a page index and a
 * page size (defaults 0 and 20) and turns the index into a row offset. It then writes the
 * DiscussService JSON, wrapped as {"data":...}, to the response and returns null.
 */
package com.gallarel.client.foundation.mobile.discuss.action;

import com.gallarel.api.identity.MFRole;
import com.gallarel.api.identity.MFUser;
import com.gallarel.client.foundation.mobile.discuss.service.DiscussService;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.form.api.MFormContext;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 1. 查询讨论

 * 
 */
@Controller("mobile-DiscussAction")
@Scope("prototype")
public class DiscussAction extends BaseAction
{
	@Resource
	DiscussService discussService;

	// 转义单引号，防止查询语句注入
	private static String escapeSql(String value)
	{
		// Doubles backslashes and single quotes, e.g. it's becomes it''s; null stays null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	1.查询所有讨论
	 */
	public String queryAllDiscuss()
	{

		DataService ds = (DataService) MFormContext
				.getService("DataService");
		String queryKeyword = request.getParameter("queryKeyword");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");

		// 当前用户
		MFUser curUser = MFormContext.getUser();
		// A logged-on user is required: if getUser returns null, this line throws
		// NullPointerException.
		String userId = curUser.getUserId();
		List<String> depIds = curUser.getTotalDepIds();
		List<String> roleIds = curUser.getRoleIds();
		List<MFRole> positions = curUser.getPositions();

		// The condition starts with a space, which separates it from the bare where appended next.
		String sqlStr = authorCondition(userId, depIds,roleIds,positions);

		StringBuffer filter = new StringBuffer();
		filter.append("uuid in (select mBizId from comprehensive.officesupplies.suppliesmodule.AuthorityBO where");
		filter.append(sqlStr).append(")");

		// Sorts by essence ascending, then by cOrder and createDate descending, so within equal
		// essence the highest cOrder and the newest come first.
		String order = " Order By essence asc,cOrder desc,createDate desc";

		int startNum = 0;
		int pageSize = 20;

		if (queryKeyword != null && queryKeyword.trim().length() > 0)
		{
			// Appended straight after the closing parenthesis, which is enough to separate the
			// tokens, e.g. ...)and title like '%news%'.
			filter.append("and title like '%" + escapeSql(queryKeyword) + "%' ");
		}
		
		if (queryStartNum != null)
		{
			// Integer.parseInt throws NumberFormatException on a non-numeric value; only a missing
			// parameter keeps the default.
			startNum = Integer.parseInt(queryStartNum);
		}

		if (queryPageSize != null)
		{
			pageSize = Integer.parseInt(queryPageSize);
		}
		// The index becomes a row offset: page 2 with size 20 starts at row 40.
		startNum = startNum*pageSize;
	
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(discussService.queryDiscussJson(filter.toString(), order,startNum,pageSize));
		result.append("}");

		try
		{
			Writer writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	2.指定栏目查询讨论
	 */
	public String queryDiscuss()
	{

		DataService ds = (DataService) MFormContext
				.getService("DataService");
		String queryKeyword = request.getParameter("queryKeyword");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		String parentId = request.getParameter("parentId");

		// 当前用户
		MFUser curUser = MFormContext.getUser();
		String userId = curUser.getUserId();
		List<String> depIds = curUser.getTotalDepIds();
		List<String> roleIds = curUser.getRoleIds();
		List<MFRole> positions = curUser.getPositions();

		String sqlStr = authorCondition(userId, depIds,roleIds,positions);

		StringBuffer filter = new StringBuffer();
		// A missing parentId becomes column='null'. The trailing space separates it from the and
		// that follows.
		filter.append("column='" + escapeSql(parentId) + "' ");
		
		filter.append("and uuid in (select mBizId from comprehensive.officesupplies.suppliesmodule.AuthorityBO where");
		filter.append(sqlStr).append(")");

		String order = " Order By essence asc,cOrder desc,createDate desc";

		int startNum = 0;
		int pageSize = 20;

		if (queryKeyword != null && queryKeyword.trim().length() > 0)
		{
			filter.append("and title like '%" + escapeSql(queryKeyword) + "%' ");
		}
		
		if (queryStartNum != null)
		{
			startNum = Integer.parseInt(queryStartNum);
		}

		if (queryPageSize != null)
		{
			pageSize = Integer.parseInt(queryPageSize);
		}
		startNum = startNum*pageSize;
	
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(discussService.queryDiscussJson(filter.toString(), order,startNum,pageSize));
		result.append("}");

		try
		{
			Writer writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}
	/**
	3.查询所有栏目(过滤掉版面)
	 */
	public String queryCatalogs()
	{
		String queryKeyword = request.getParameter("queryKeyword");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		
		// Keeps only columns whose isDepPlate is false. The keyword clause and the order refer to
		// fields through the alias o.
		String filter = "isDepPlate is false";
		String order = " Order By o.cOrder asc";

		int startNum = 0;
		int pageSize = 20;

		if (queryKeyword != null && queryKeyword.trim().length() > 0)
		{
			filter = filter + " and o.name like '%" + escapeSql(queryKeyword) + "%'";
		}
		
		if (queryStartNum != null)
		{
			startNum = Integer.parseInt(queryStartNum);
		}

		if (queryPageSize != null)
		{
			pageSize = Integer.parseInt(queryPageSize);
		}
		// Same page-index-to-offset step as in the discussion queries.
		startNum = startNum*pageSize;
		
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(discussService.queryDiscussCatalogsJson(filter,order,startNum,pageSize));
		result.append("}");
		
		try
		{
			Writer writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
    /**
     * Builds a parenthesized OR of four kinds of grant: the user's own id with type 1, each
     * department with type 2, each role with type 3, and each position's department and role pair
     * with type 4. All three lists must be non-null. E.g. user u1, departments d1 and d2, and no
     * roles or positions gives, spacing aside, ((userId='u1' AND type=1) OR ((depId='d1' AND
     * type=2) OR (depId='d2' AND type=2))).
     */
    public String authorCondition(String userId, List<String> depIds,List<String> roleIds,List<MFRole> positions)
    {
    	StringBuffer sql =new StringBuffer();
    	
    	//用户权限
    	sql.append(" ( ( userId ='"+userId+"' AND type =1");
    	
    	sql.append(" ) ");
    	
        //职务权限
        StringBuffer titleCriteria =new StringBuffer();
        for (int i = 0; i < roleIds.size(); i++) {
        	String roleId = roleIds.get(i);
            // Each term after the first is preceded by OR.
            if (titleCriteria.length()>0 ) {
            	titleCriteria.append(" OR ");
            }
            
            titleCriteria.append(" ( roleId ='"+roleId+"' AND type=3");
            titleCriteria.append(" ) ");
        }
        
        //部门权限
        StringBuffer groupCriteria =new StringBuffer();
        for (int i = 0; i < depIds.size(); i++) {
        	String depId = depIds.get(i);
        	if (groupCriteria.length()>0 ) {
            	groupCriteria.append(" OR ");
            }
            groupCriteria.append(" ( depId ='"+depId+"' AND type =2");
            groupCriteria.append(" ) ");
        }
        //部门加职务权限
        StringBuffer positionCriteria =new StringBuffer();
        for (int i = 0; i < positions.size(); i++) {
        	MFRole mfRole = positions.get(i);
        	if (positionCriteria.length()>0 ) {
        		positionCriteria.append(" OR ");
            }
        	// A position contributes its limiting department and its role as a pair.
        	String depItemId = mfRole.getLimitDepId();
        	String roleItemId = mfRole.getRoleId();
            positionCriteria.append(" ( depId ='"+depItemId+"' AND roleId='"+roleItemId+"' AND type =4 ");
            positionCriteria.append(" ) ");
        }
        
        
        // Groups go in department, role, position order, each only when non-empty, so no empty
        // parentheses appear. The user clause is always present.
        if(depIds.size() >= 1){
        	
        	sql.append(" OR ( ");
        	sql.append(groupCriteria.toString());
        	sql.append(" ) ");
        }
        if(roleIds.size() >= 1 ){
        	sql.append(" OR ( ");
        	sql.append(titleCriteria.toString());
        	sql.append(" ) ");
        }
        if(positionCriteria.length() > 0){
        	sql.append(" OR ( ");
        	sql.append(positionCriteria.toString());
        	sql.append(" ) ");
        }
      
        // Closes the outer parenthesis opened with the user clause.
        sql.append(" ) ");
    	return sql.toString();
    }

	public DiscussService getDiscussService()
	{
		return discussService;
	}

	public void setDiscussService(DiscussService discussService)
	{
		this.discussService = discussService;
	}

}
