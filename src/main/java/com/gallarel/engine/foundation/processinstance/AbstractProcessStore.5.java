package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.resource.ProcessAdminInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table names are built by prefixing getSchema() directly, so the schema value has to carry its
 * own separator.
 */
public class AbstractProcessStore extends SuperProcessStore
{  
	private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");	
	
	/**
	 * Reads columns by position, so the SELECT feeding this must list the 31 columns in exactly
	 * this order: 23 instance fields, then the eight extended attributes A to H. getInt and
	 * getLong return 0 for SQL NULL.
	 */
	public void getProcessInsVOFromResultSet(ResultSet rset, ProcessInstanceVO processIns) throws SQLException
    {
		try
		{
            int i = 0; 
            processIns.setPtid(rset.getString(++i));
            processIns.setPdid(rset.getString(++i));
            processIns.setPkgtid(rset.getString(++i));
            processIns.setProcessName(rset.getString(++i));
            processIns.setDesc(rset.getString(++i));
            processIns.setCreator(rset.getString(++i));
            processIns.setStarter(rset.getString(++i));
            processIns.setStatus(rset.getInt(++i));
            processIns.setParentPtid(rset.getString(++i));
            processIns.setParentPiid(rset.getString(++i));
            processIns.setParentPName(rset.getString(++i));
            processIns.setStartedDate(rset.getTimestamp(++i));  
            processIns.setCreatedDate(rset.getTimestamp(++i));   
            processIns.setTopPiid(rset.getString(++i));
            processIns.setTopPtid(rset.getString(++i));
            processIns.setTopPName(rset.getString(++i));
            processIns.setCompletedDate(rset.getTimestamp(++i));  
            processIns.setLastModifiedDate(rset.getTimestamp(++i)); 
            processIns.setPendingStatus(rset.getInt(++i));  
            processIns.setPiid(rset.getString(++i));       
            processIns.setPriority(rset.getInt(++i));  
            processIns.setExpiredDate(rset.getTimestamp(++i));              
            processIns.setWorkDuration(rset.getLong(++i));
            
            ExAttributesVO exAttrs = new ExAttributesVO();
            String exA =  rset.getString(++i);
            String exB = rset.getString(++i);
            String exC = rset.getString(++i);
            String exD =  rset.getString(++i);
            String exE = rset.getString(++i);
            String exF = rset.getString(++i);                        
            String exG = rset.getString(++i);
            String exH =  rset.getString(++i);            
            exAttrs.setExAttributeA(exA);
            exAttrs.setExAttributeB(exB);
            exAttrs.setExAttributeC(exC);
            exAttrs.setExAttributeD(exD);
            exAttrs.setExAttributeE(exE);     
            exAttrs.setExAttributeF(exF);
            exAttrs.setExAttributeG(exG);
            exAttrs.setExAttributeH(exH);                        
            processIns.setExAttributes(exAttrs);                
		} 
		catch (SQLException exp)
		{
			// The failure is logged here with its cause, and a new SQLException carrying only the
			// message is thrown.
			log.fatal("Unable to get a process vo for #"+processIns.getPiid(), exp);
			throw new SQLException("Unable to get a process v for #"+processIns.getPiid());
		}
    }

/**
 * Inserts one row per ProcessAdminInfo, reusing one prepared statement. Each row runs on its own
 * executeUpdate, so rows written before a failure stay on the connection. Elements must be
 * ProcessAdminInfo or the cast fails.
 */
public void createProcessInsAdmins(String piid, List administrators, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("create instance admins of process #"+piid);
	}
	PreparedStatement stmt = null;
	try
	{
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO  "+getSchema()+"WF_INS_ADMINISTRATOR(");
        sql.append("NAME, PROCESS_INS_ID, TYPE, USER_ID, IS_SET_DEP, DEP_ID, IS_SET_ROLE, ROLE_ID) VALUES(?,?,?,?,?,?,?,?)");
        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        for (Iterator iter = administrators.iterator(); iter.hasNext();)
        {
            ProcessAdminInfo adminInfo = (ProcessAdminInfo)iter.next();
            try
            {
	            stmt.setString(1, adminInfo.getName());                 
	            stmt.setString(2, piid);
	            stmt.setInt(3, adminInfo.getAdminType().getValue());
	            stmt.setString(4, adminInfo.getUserValue());
	            // Flags are stored as 1/0, and getProcessInsAdmins reads them back with the same
	            // encoding.
	            stmt.setInt(5, adminInfo.isSetDep()?1:0);
	            stmt.setString(6, adminInfo.getDepValue());
	            stmt.setInt(7, adminInfo.isSetRole()?1:0);
	            stmt.setString(8, adminInfo.getRoleValue());
	            stmt.executeUpdate();	            
            }
            catch(SQLException se)
            {
            	// error code 1 (unique constraint violation) is skipped
            	if(se.getErrorCode()==1)
            	{
            		// A duplicate row is left as is and the loop goes on to the next
            		// administrator.
            		;
            	}
            	else
            	{
            		throw se;
            	}
            }
        }     
	}
	catch (SQLException exp)
	{
		log.fatal("Unable to create instance admins  of process #"+piid, exp);
		throw new MFFoundationException("Unable to create instance admins  of process #"+piid, exp);
	}
	finally
	{
		try
		{
			if(stmt!=null)
				  stmt.close();
		}    
		catch(SQLException exp)
		{
		   // An error while closing the statement is also raised as MFFoundationException.
		   log.fatal("SQL Error cause to"+"Unable create instance admins  of process #"+piid, exp);
		   throw new MFFoundationException("SQL Error cause to"+"Unable create instance admins  of process #"+piid, exp);    
		}
	}	
}

/**
 * Returns an empty list when the instance has no administrator rows. A stored flag other than 1
 * reads back as false.
 */
public List getProcessInsAdmins(String piid, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("get available instance administrator of process #"+piid);
	}
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try
	{
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT  ");
        sql.append(" NAME, TYPE, USER_ID, IS_SET_DEP, DEP_ID, IS_SET_ROLE, ROLE_ID FROM "+getSchema()+"WF_INS_ADMINISTRATOR WHERE PROCESS_INS_ID=? ");
        
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, piid);
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        List admins = new ArrayList();
        rs = stmt.executeQuery();
        while(rs.next())
        {
        	String name = rs.getString(1);
        	int type = rs.getInt(2);
        	String userId = rs.getString(3);
        	int isSetDep = rs.getInt(4);
        	String depId = rs.getString(5);
        	int isSetRole = rs.getInt(6);
        	String roleId = rs.getString(7);
        	
        	ProcessAdminInfo adminInfo = new ProcessAdminInfo();
        	adminInfo.setName(name);
        	adminInfo.setType(AssignTaskType.valueToType(type));
        	adminInfo.setUserValue(userId);
        	adminInfo.setDepFlag(isSetDep==1?true:false);
        	adminInfo.setDepValue(depId);
        	adminInfo.setRoleFlag(isSetRole==1?true:false);
        	adminInfo.setRoleValue(roleId);
        	
        	admins.add(adminInfo);
        }
        // Closed and nulled here so the finally block does not close them again on the normal
        // path.
        if(rs!=null)rs.close();
        rs = null;
        if(stmt!=null)stmt.close();
        stmt = null;
        return admins;
	}
	catch (SQLException exp)
	{
		log.fatal("Unable to get available instance administrator of process #"+piid, exp);
		throw new MFFoundationException("Unable to get available instance administrator of process #"+piid, exp);
	}
	finally
	{
		try
		{
		  if(rs!=null)rs.close();
		  if(stmt!=null)stmt.close();
		}    
		catch(SQLException exp)
		{
		   log.fatal("SQL Error cause to"+"Unable get available instance administrator of process #"+piid, exp);
		   throw new MFFoundationException("SQL Error cause to"+"Unable get available instance administrator of process #"+piid, exp);    
		}
	}	
}

/**
 * The result starts with " AND", so it must be appended to a query that already has a WHERE clause
 * on a table with PROCESS_INS_ID.
 */
protected StringBuffer getCheckACECriteria2(MFUser user) throws MFFoundationException
{
    StringBuffer checkACE = new StringBuffer();
	String criteria = this.generateCriteria(user.getUserId(), 
			                                user.getTotalDepIds(),                                                                        
			                                user.getRoleIds(),
			                                user.getPositions());	
	checkACE.append(" AND PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
	checkACE.append(getSchema()+"WF_INS_ADMINISTRATOR where ");
	checkACE.append(criteria.toString());
	checkACE.append(" ) ");
    return checkACE;
}

public String generateCriteria(String userId, List depIds,List roleIds, List positions)  throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("generate criteria for check ACE ");
	}	
	String sql = CommonUtil.generateCriteria2(userId, depIds, roleIds, positions);
	return sql.toString();
}

/**
 * Returns the parameter index CommonUtil hands back, so the caller continues binding from it in
 * the same order as the criteria placeholders.
 */
protected int setUserParameters(MFUser user, PreparedStatement stmt, int i) throws SQLException
{
	i = CommonUtil.setUserParameters(user, stmt, i);	
	return i;
}

//并行，设置拆分项-为合并
public void setParallelItemToJoined(String piid, String splitActInsId, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("set a split item to joined piid#"+piid+",splitActInsId is:"+splitActInsId);
	}
	
	PreparedStatement stmt = null;
	
    try
    {
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE  "+getSchema()+"WF_INS_ACTIVITY SET IS_PARALLEL_JOINED = 1 WHERE ");
        sql.append("ACTIVITY_INS_ID = ? ");
        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        stmt.setString(1, splitActInsId);
        stmt.executeUpdate();       
    }
    catch (SQLException exp)
    {
        log.fatal("Unable to set a split item to joined piid#"+piid+",splitActInsId is:"+splitActInsId, exp);
        throw new MFFoundationException("Unable to set a split item to joined piid#"+piid+",splitActInsId is:"+splitActInsId, exp);
    }    
    finally
    {
       try
       {
          if(stmt!=null)
             stmt.close();
       }
       catch(Exception exp)
       {
    	   exp.printStackTrace();
       }	        	
    }    
}

//并行，设置拆分项-为未合并
public void setParallelItemToUnJoined(List parallelIds, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("set parallel item to unjoined parallelIds is:"+parallelIds);
	}
	
	PreparedStatement stmt = null;
	
    try
    {
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE  "+getSchema()+"WF_INS_ACTIVITY SET IS_PARALLEL_JOINED = 0 WHERE ");
        // Builds one placeholder per id, joined by OR. With three ids the clause is PARALLEL_ID =
        // ? OR PARALLEL_ID = ? OR PARALLEL_ID = ?, bound as 1 to 3 in list order.
        for (int i = 0; i < parallelIds.size(); i++)
		{
			sql.append("PARALLEL_ID = ? ");
			if (i < parallelIds.size() - 1)
			{
				sql.append(" OR ");
			}
		}
        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
		for (int i = 0; i < parallelIds.size(); i++)
		{
			String splitId = (String)parallelIds.get(i);
			stmt.setString(i+1, splitId);
		}
        stmt.executeUpdate();       
    }
    catch (SQLException exp)
    {
        log.fatal("Unable to set parallel item to unjoined parallelIds is:"+parallelIds, exp);
        throw new MFFoundationException("Unable to set parallel item to unjoined parallelIds is:"+parallelIds, exp);
    }    
    finally
    {
       try
       {
          if(stmt!=null)
             stmt.close();
       }
       catch(Exception exp)
       {
    	   exp.printStackTrace();
       }	        	
    }    
}



public boolean isParallelJoined(String piid, String parallelID, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("is Parallel Joined piid#"+piid+" parallelID is: "+parallelID);
	}
	
	// A null or blank parallelID is treated as joined without querying.
	if(parallelID==null || parallelID.trim().length()==0)
		return true;
	
	PreparedStatement stmt = null;
	ResultSet rset = null;
	try
	{
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ACTIVITY_INS_ID FROM "+getSchema()+"WF_INS_ACTIVITY WHERE ");
        // The branch counts as joined only when no row matches. A row matches if an activity in
        // the branch has a status other than 3, or if a parallel item in the branch still has
        // IS_PARALLEL_JOINED=0.
        sql.append("PROCESS_INS_ID = ? AND ( (PARALLEL_ID = ? AND STATUS <> 3) OR ( PARALLEL_ID =? AND IS_PARALLEL_ITEM = 1 AND IS_PARALLEL_JOINED=0))");
        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        stmt.setString(1, piid);
        stmt.setString(2, parallelID);
        stmt.setString(3, parallelID);
        rset = stmt.executeQuery();
        boolean isParallelJoined = true;
        while (rset.next())
		{
			// The value is read and dropped; finding any row is enough to return false.
			rset.getString(1);
			isParallelJoined = false;
		}
        log.debug("is Parallel result is#"+isParallelJoined);
        return isParallelJoined;        
	}
	catch (SQLException exp)
	{
		log.fatal("Unable to judge is Parallel Joined piid#"+piid+" parallelID is: "+parallelID , exp);
		throw new MFFoundationException("Unable to judge is Parallel Joined piid#"+piid+" parallelID is: "+parallelID , exp);
	}
	finally
	{
		try
		{
		  if(rset!=null)rset.close();
		  if(stmt!=null)stmt.close();
		}    
		catch(Exception exp)
		{
		   exp.printStackTrace();
		}
	}	
}

/**
 * Collects activity instances of the given branches that are not yet finished (STATUS <> 3) into
 * actInses, which is the same set passed in and is returned. It recurses with the ids found in
 * this round while any of them is still unjoined, and stops once a round finds no rows or none of
 * them is unjoined.
 */
public HashSet getRunningActInsInParallel(String piid, List parallelIDs, HashSet actInses, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("get all running act instances by piid#"+piid+" parallelIDs is: "+parallelIDs);
	}

	PreparedStatement stmt = null;
	ResultSet rset = null;
	try
	{
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ACTIVITY_INS_ID FROM "+getSchema()+"WF_INS_ACTIVITY WHERE ");
        sql.append("PROCESS_INS_ID = ? AND ( ");
		boolean isFirst = true;
		for (int i = 0; i < parallelIDs.size(); i++)
		{
			if(isFirst)
			{
				sql.append(" PARALLEL_ID = ? ");				
			}
			else
			{
				sql.append(" OR PARALLEL_ID = ? ");	
			}
			isFirst=false;
		}
		sql.append(" ) AND STATUS <> 3");

        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        stmt.setString(1, piid);
        // Parameter 1 is piid, so the branch ids bind from 2 on. With two ids the binding is piid
        // at 1 and the ids at 2 and 3.
        int j = 1;
        for (Iterator iter = parallelIDs.iterator(); iter.hasNext();)
		{
			String parallelID = (String) iter.next();
			j++;
			stmt.setString(j, parallelID);
		}		

        rset = stmt.executeQuery();
        List actInsList = new ArrayList();
        while (rset.next())
		{
			String actInsId = rset.getString("ACTIVITY_INS_ID");
			actInses.add(actInsId);
			actInsList.add(actInsId);
		}
        
        if(actInsList.size()>0)
        {
        	if(this.isExistRunningActInsInParallel(piid, actInsList, conn))
        	{
        		getRunningActInsInParallel(piid, actInsList, actInses, conn);
        	}
        }
        
        return actInses;        
	}
	catch (SQLException exp)
	{
		log.fatal("Unable to judge is Parallel Joined piid#"+piid+" parallelIDs is: "+parallelIDs , exp);
		throw new MFFoundationException("Unable to judge is Parallel Joined piid#"+piid+" parallelIDs is: "+parallelIDs , exp);
	}
	finally
	{
		try
		{
		  if(rset!=null)rset.close();
		  if(stmt!=null)stmt.close();
		}    
		catch(Exception exp)
		{
		   exp.printStackTrace();
		}
	}	
}


/**
 * Despite the parameter name, the list holds activity instance ids. The method returns true if at
 * least one of them is in this instance and still unjoined.
 */
public boolean isExistRunningActInsInParallel(String piid, List parallelIDs, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("get all running act instances by piid#"+piid+" parallelIDs is: "+parallelIDs);
	}

	// An empty list returns false without a query.
	if(parallelIDs.size()==0) 
		return false;
	
	
	PreparedStatement stmt = null;
	ResultSet rset = null;
	try
	{
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT count(ACTIVITY_INS_ID) FROM "+getSchema()+"WF_INS_ACTIVITY WHERE ");
        sql.append("PROCESS_INS_ID = ? AND ( ");
		boolean isFirst = true;
		for (int i = 0; i < parallelIDs.size(); i++)
		{
			if(isFirst)
			{
				// Each id adds its own clause, and the ids bind from index 2 after piid.
				sql.append(" ( ACTIVITY_INS_ID = ?  AND IS_PARALLEL_JOINED=0 ) ");				
			}
			else
			{
				sql.append(" OR ( ACTIVITY_INS_ID = ?  AND IS_PARALLEL_JOINED=0 ) ");	
			}
			isFirst=false;
		}
		sql.append(" ) ");

        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        stmt.setString(1, piid);
        int j = 1;
        for (Iterator iter = parallelIDs.iterator(); iter.hasNext();)
		{
			String parallelID = (String) iter.next();
			j++;
			stmt.setString(j, parallelID);
		}
        rset = stmt.executeQuery();
        List actInsList = new ArrayList();
        while (rset.next())
		{
        	// A count query yields a single row, so this loop sees at most one value.
        	int count = rset.getInt(1);
        	if(count>0)
        	{
        		return true;
        	}
		}
        return false;
	}
	catch (SQLException exp)
	{
		log.fatal("Unable to judge is Parallel Joined piid#"+piid+" parallelIDs is: "+parallelIDs , exp);
		throw new MFFoundationException("Unable to judge is Parallel Joined piid#"+piid+" parallelIDs is: "+parallelIDs , exp);
	}
	finally
	{
		try
		{
		  if(rset!=null)rset.close();
		  if(stmt!=null)stmt.close();
		}    
		catch(Exception exp)
		{
		   exp.printStackTrace();
		}
	}	
}


/**
 * Removes only the instance's variable rows. The failure is logged with its cause and rethrown as
 * a new SQLException with only the message.
 */
private void deleteProcessData(String piid, Connection conn) throws java.sql.SQLException
{
	if (log.isDebugEnabled())
	{
		log.debug("delete process instance data for#"+piid);
	}
	PreparedStatement stmt = null;
	
    try
    {
        String sql = "DELETE FROM "+getSchema()+"WF_INS_VARIABLE WHERE PROCESS_INS_ID = ? ";
        stmt = conn.prepareStatement(sql);
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        stmt.setString(1, piid);
        stmt.executeUpdate();
        // Closed here and again in finally. A second close on a closed JDBC statement has no
        // effect.
        stmt.close();
    }
    catch (SQLException exp)
    {
        log.fatal("Unable to delete process instance data for#"+piid, exp);
        throw new SQLException("Unable to delete process instance data for#"+piid);
    }    
    finally
    {
       try
       {
          if(stmt!=null)
             stmt.close();
       }
       catch(Exception exp)
       {
    	   exp.printStackTrace();
       }	        	
    }    
}	
}
