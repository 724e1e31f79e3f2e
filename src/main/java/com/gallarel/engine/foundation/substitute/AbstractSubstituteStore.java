/*
 * Stores and reads substitute records in the WF_SUBSTITUTE table. Each record says that one user's
 * work of a given substitute type is handed to a substitutor, for all work, one process definition
 * or one activity, within an optional time window. Every method builds its SQL on the spot, adding
 * the optional schema prefix from getSchema, and runs it on a Connection passed in by the caller.
 * The methods never commit or close that connection, so the caller owns the transaction. The two
 * check methods count rows whose time windows overlap a new one before an item is created or
 * updated. getAllSubstituteViewOfActivity merges the records that apply right now into one view
 * object per user.
 */
package com.gallarel.engine.foundation.substitute;

import com.gallarel.api.substitute.ScopeType;
import com.gallarel.api.substitute.SubstituteItem;
import com.gallarel.api.substitute.SubstituteType;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ProcSubstituteViewVO;
import com.gallarel.engine.foundation.domain.SubstituteItemViewVO;
import com.gallarel.engine.foundation.domain.SubstituteViewVO;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state, so one instance can serve any number of calls on different connections.
 */
public class AbstractSubstituteStore implements SubstituteStore{

	/**
	 * Receives operation messages and the fatal entries written just before an exception is
	 * wrapped and rethrown.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * Receives only the generated SQL text, and only when debug is enabled for this logger.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Builds the table-name prefix from the configured schema, so "APP" gives "APP.WF_SUBSTITUTE"
	 * and a null or blank schema leaves the table name unqualified.
	 */
	protected String getSchema(){
		String schema=MFSystemProperties.getInstance().getSchema();
		if(schema!=null&&schema.trim().length()>0)
			return schema+".";
		else
			return "";
	}

	/**
	 * Returns the String instance held in userIds that is equal to userId, or userId itself when
	 * none is equal. The result map in getAllSubstituteViewOfActivity compares keys by reference,
	 * so every row of one user must use the same key object.
	 */
	private static String canonicalUserId(Set userIds, String userId){
		for(Iterator iter=userIds.iterator();iter.hasNext();){
			Object id=iter.next();
			// Uses equals rather than ==, because a string read from a ResultSet is a new object
			// even when its text matches an entry of the set.
			if(id!=null&&id.equals(userId))
				return (String)id;
		}
		// With no match the fresh database string is returned, and each such row then gets its own
		// map entry.
		return userId;
	}

	/**
	 * create substitute item
	 */
	public void createSubstituteItem(SubstituteItem substitute,Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
            log.debug("create new substitute item #" +substitute.getUserId());
        }
        PreparedStatement stmt = null;
        try {
        	 // Draws the new primary key from the "SQ_WF_SUBSTITUTE" sequence on the caller's
        	 // connection before the insert, so the id and the row share the caller's transaction.
        	 String newID = IDGeneratorHelper.getNextSeqNo("SQ_WF_SUBSTITUTE", conn);

	         // construct the field column string and value string
	         StringBuffer sql = new StringBuffer();
	         sql.append("INSERT INTO  "+getSchema()+"WF_SUBSTITUTE(");
	         sql.append("ID,");
	 		 sql.append("USER_ID,");
	 		 sql.append("SCOPE_TYPE,");
	 		 sql.append("PROCESS_NAME,");
	 		 sql.append("PROCESS_DEF_ID,");
	 		 sql.append("ACTIVITY_NAME,");
	 		 sql.append("ACTIVITY_DEF_ID,");
	 		 sql.append("VALID_FROM,");
	 		 sql.append("VALID_TO,");
	 		 sql.append("SUBSTITUTOR, ");
	 		 sql.append("LAST_MODIFIED_DATE,");
	 		 sql.append("SUBSTITUTE_TYPE)");
	 		 // Twelve placeholders, bound below in the same order as the column list. Adding a
	 		 // column means adding a placeholder and a setter at the matching position.
	 		 sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");

	         stmt = conn.prepareStatement(sql.toString());
	         if (sqlLog.isDebugEnabled()) {
	                sqlLog.debug(sql.toString());
	            }
	         // The pre-incremented counter keeps each setter tied to its place in the column list,
	         // so a setter inserted in the middle shifts every later one with it.
	         int i=0;
	         stmt.setString(++i, newID);
	         stmt.setString(++i, substitute.getUserId());
	         // Scope and substitute types are stored as their int values and turned back into
	         // enums by valueToType when read. A null type throws a NullPointerException here,
	         // which the generic catch below wraps.
	         stmt.setInt(++i, substitute.getScopeType().getValue());
	         stmt.setString(++i, substitute.getProcessName());
	         stmt.setString(++i, substitute.getPdid());
	         stmt.setString(++i, substitute.getActivityName());
	         stmt.setString(++i, substitute.getAdid());
	         stmt.setTimestamp(++i, substitute.getValidFromDate());
	         stmt.setTimestamp(++i, substitute.getValidToDate());
	         stmt.setString(++i, substitute.getSubstitutorId());
	         // LAST_MODIFIED_DATE takes the JVM clock, not the database clock.
	         Timestamp curTime=new Timestamp(System.currentTimeMillis());
	         stmt.setTimestamp(++i,curTime);
	         stmt.setInt(++i, substitute.getSubstituteType().getValue());
	         stmt.executeUpdate();

        } catch (SQLException e) {
            // SQL failures and any other exception both end in an MFFoundationException that
            // carries the cause. The catch for other exceptions also prints the stack trace.
            log.fatal("Unable to create substitute for #" + substitute.getUserId(), e);
            throw new MFFoundationException("Unable to  create substitute for #" + substitute.getUserId(), e);
        }
        catch(Exception ee){
        	ee.printStackTrace();
        	log.fatal("Unable to create substitute for #" + substitute.getUserId(), ee);
            throw new MFFoundationException("Unable to create substitute for #" + substitute.getUserId(), ee);
        }
         finally {
            // Only the statement is closed here. An error while closing is printed and swallowed,
            // so it never hides the outcome of the insert.
            try {
                if (stmt != null) {
                    stmt.close();
                }

            } catch (SQLException e) {
               e.printStackTrace();
            }
        }
    }

	/**
	 * Overwrites every column except ID with the item's values and sets LAST_MODIFIED_DATE to now.
	 * The row is found by substitute.getId(). When no row has that id, executeUpdate changes
	 * nothing and no error is raised.
	 */
	public void  updateSubstituteItem(SubstituteItem substitute,Connection conn) throws MFFoundationException {
		 if (log.isDebugEnabled()) {
	            log.debug("update substitute info #" + substitute.getUserId());
	        }
	        PreparedStatement stmt = null;
	        try {

	         // construct the field column string and value string
	         StringBuffer sql = new StringBuffer();
	         sql.append("UPDATE  "+getSchema()+"WF_SUBSTITUTE ");
	         sql.append(" SET ");
	 		  sql.append("USER_ID= ? ,");
	 		  sql.append("SCOPE_TYPE= ? ,");
	 		 sql.append("PROCESS_NAME= ? ,");
	 		 sql.append("PROCESS_DEF_ID= ? ,");
	 		 sql.append("ACTIVITY_NAME = ?,");
	 		 sql.append("ACTIVITY_DEF_ID = ?,");
	 		 sql.append("VALID_FROM = ? ,");
	 		 sql.append("VALID_TO = ?,");
	 		 sql.append("SUBSTITUTOR = ?,");
	 		 sql.append("LAST_MODIFIED_DATE=?, ");
	 		 sql.append("SUBSTITUTE_TYPE=? ");
	 		 sql.append(" WHERE ID = ? ");

	         stmt = conn.prepareStatement(sql.toString());
	         if (sqlLog.isDebugEnabled()) {
	                sqlLog.debug(sql.toString());
	            }
	         int i=0;
	         stmt.setString(++i, substitute.getUserId());
	         stmt.setInt(++i, substitute.getScopeType().getValue());
	         stmt.setString(++i, substitute.getProcessName());
	         stmt.setString(++i, substitute.getPdid());
	         stmt.setString(++i, substitute.getActivityName());
	         stmt.setString(++i, substitute.getAdid());
	         stmt.setTimestamp(++i, substitute.getValidFromDate());
	         stmt.setTimestamp(++i, substitute.getValidToDate());
	         stmt.setString(++i, substitute.getSubstitutorId());
	         Timestamp curTime=new Timestamp(System.currentTimeMillis());
	         stmt.setTimestamp(++i,curTime);
	         stmt.setInt(++i, substitute.getSubstituteType().getValue());
	         // The id is bound last because the WHERE placeholder comes after the eleven SET
	         // placeholders.
	         stmt.setString(++i, substitute.getId());
	         stmt.executeUpdate();

	        } catch (SQLException e) {
	            log.fatal("Unable to update substitute for #" + substitute.getUserId(), e);
	            throw new MFFoundationException("Unable to  create substitute for #" + substitute.getUserId(), e);
	        }
	        catch(Exception ee){
	        	ee.printStackTrace();
	        	log.fatal("Unable to update substitute for #" + substitute.getUserId(), ee);
	            throw new MFFoundationException("Unable to update substitute for #" + substitute.getUserId(), ee);
	      }
	        finally {
	            try {
	                if (stmt != null) {
	                    stmt.close();
	                }
	            } catch (SQLException e) {
	               e.printStackTrace();
	            }
	        }
	}


	/**
	 * Returns true when no stored item of the same type, user and scope has a time window
	 * overlapping startTime to toTime, and false otherwise. A database failure throws
	 * MFFoundationException even though no throws clause is declared, so that exception type must
	 * be unchecked.
	 */
	public boolean checkItemAvailable(String oldId,int type,int scope,String userId,String pdid,
			String adid,Timestamp startTime,Timestamp toTime,Connection conn){
		if (log.isDebugEnabled()) {
            log.debug("check current substitute item is duplicate or not ");
        }
        PreparedStatement stmt = null;
        ResultSet rs=null;
        try {
        		StringBuffer sql=new StringBuffer();
        		sql.append("SELECT  ");
        		sql.append(" COUNT(ID) ");
        		sql.append(" FROM  "+getSchema()+"WF_SUBSTITUTE WHERE SUBSTITUTE_TYPE = ? ");
        		sql.append(" AND USER_ID = ? AND SCOPE_TYPE= ? ");
        		// The process filter is added only when pdid is non-null, and the activity filter
        		// only when pdid is also present. With pdid null the check covers all rows of that
        		// user and scope, whatever their process.
        		if(pdid!=null){
        			sql.append(" AND PROCESS_DEF_ID= ? ");
        			if(adid!=null){
        				sql.append(" AND ACTIVITY_DEF_ID = ? ");
        			}
        		}
        		// A stored NULL bound counts as open-ended. A row with both bounds null overlaps
        		// every window, and the other three cases compare stored bounds against the new
        		// window with strict inequalities, so windows that only touch do not conflict.
        		sql.append(" AND ((VALID_FROM IS NULL AND VALID_TO IS NULL) ");
        		sql.append(" OR ( VALID_TO IS NOT NULL AND VALID_FROM IS NULL AND VALID_TO > ? ) ");
        		sql.append(" OR ( VALID_FROM IS NOT NULL AND VALID_TO IS NULL AND VALID_FROM < ? )");
        		sql.append(" OR ( VALID_TO IS NOT NULL AND VALID_FROM IS NOT NULL AND VALID_TO > ? AND VALID_FROM < ? ))");


        		stmt = conn.prepareStatement(sql.toString());
        		 if (sqlLog.isDebugEnabled()) {
 	                sqlLog.debug(sql.toString());
 	            }
        		 // The binding order must match the optional placeholders above. Type, user and
        		 // scope come first, then pdid and adid only when they were appended, then the
        		 // four window values in the order start, to, start, to.
        		 int i=0;
 		         stmt.setInt(++i, type);
 		         stmt.setString(++i, userId);
 		         stmt.setInt(++i, scope);
 		         if(pdid!=null){
 		        	stmt.setString(++i, pdid);
 		         if(adid!=null){
 		        	stmt.setString(++i, adid);
        		 }
        		}
        		 // Example: a stored window 1 to 10 and a new window 5 to 20 give VALID_TO 10 > 5
        		 // and VALID_FROM 1 < 20, so the row is counted. A stored window 1 to 5 against a
        		 // new one starting at 5 fails 5 > 5 and is not counted.
        		 stmt.setTimestamp(++i, startTime);
        		 stmt.setTimestamp(++i, toTime);

        		 stmt.setTimestamp(++i, startTime);
        		 stmt.setTimestamp(++i, toTime);

        		// COUNT always returns one row. The rs.next() guard still leaves number at 0 if no
        		// row arrives, which reads as available.
        		rs=stmt.executeQuery();
        		int number=0;
        		if(rs.next()){
        			number=rs.getInt(1);
        		}
        		// A null startTime or toTime makes its comparisons unknown in SQL, so only rows
        		// with both bounds null, or rows matched by the other bound, can block the new
        		// item.
        		if(number<=0)
        			return true;
        } catch (SQLException e) {
            log.fatal("unable to check current substitute item is duplicate or not", e);
            throw new MFFoundationException("unable to check current substitute item is duplicate or not", e);
        }
        catch(Exception ee){
        	ee.printStackTrace();
        	log.fatal("unable to check current substitute item is duplicate or not", ee);
            throw new MFFoundationException("unable to check current substitute item is duplicate or not", ee);
        }
         finally {
            try {
            	 if (rs != null) {
                     rs.close();
                 }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
               e.printStackTrace();
            }
        }
        // Reached only when the count is positive, because every error path throws.
        return false;
	}

	/**
	 * Same overlap check as checkItemAvailable, but it skips the row whose ID equals oldId, so an
	 * item being updated is not counted against its own stored window.
	 */
	public boolean checkItemAvailableUpdate(String oldId,int type,int scope,String userId,String pdid,
			String adid,Timestamp startTime,Timestamp toTime,Connection conn){
		if (log.isDebugEnabled()) {
            log.debug("check current substitute item is duplicate or not ");
        }
        PreparedStatement stmt = null;
        ResultSet rs=null;
        try {
        		StringBuffer sql=new StringBuffer();
        		sql.append("SELECT  ");
        		sql.append(" COUNT(ID) ");
        		// ID != ? comes first in the WHERE clause, so oldId must be the first value bound
        		// below.
        		sql.append(" FROM  "+getSchema()+"WF_SUBSTITUTE WHERE ID != ? AND SUBSTITUTE_TYPE = ? ");
        		sql.append(" AND USER_ID = ? AND SCOPE_TYPE= ? ");
        		if(pdid!=null){
        			sql.append(" AND PROCESS_DEF_ID= ? ");
        			if(adid!=null){
        				sql.append(" AND ACTIVITY_DEF_ID = ? ");
        			}
        		}
        		sql.append(" AND ((VALID_FROM IS NULL AND VALID_TO IS NULL) ");
        		sql.append(" OR ( VALID_TO IS NOT NULL AND VALID_FROM IS NULL AND VALID_TO > ? ) ");
        		sql.append(" OR ( VALID_FROM IS NOT NULL AND VALID_TO IS NULL AND VALID_FROM < ? )");
        		sql.append(" OR ( VALID_TO IS NOT NULL AND VALID_FROM IS NOT NULL AND VALID_TO > ? AND VALID_FROM < ? ))");


        		stmt = conn.prepareStatement(sql.toString());
        		 if (sqlLog.isDebugEnabled()) {
 	                sqlLog.debug(sql.toString());
 	            }
        		 int i=0;
        		 // Every later index is one higher than in checkItemAvailable because this extra
        		 // leading value is bound first.
        		 stmt.setString(++i, oldId);
 		         stmt.setInt(++i, type);
 		         stmt.setString(++i, userId);
 		         stmt.setInt(++i, scope);
 		         if(pdid!=null){
 		        	stmt.setString(++i, pdid);
 		         if(adid!=null){
 		        	stmt.setString(++i, adid);
        		 }
        		}
        		 stmt.setTimestamp(++i, startTime);
        		 stmt.setTimestamp(++i, toTime);

        		 stmt.setTimestamp(++i, startTime);
        		 stmt.setTimestamp(++i, toTime);

        		rs=stmt.executeQuery();
        		int number=0;
        		if(rs.next()){
        			number=rs.getInt(1);
        		}
        		if(number<=0)
        			return true;
        } catch (SQLException e) {
            log.fatal("unable to check current substitute item is duplicate or not", e);
            throw new MFFoundationException("unable to check current substitute item is duplicate or not", e);
        }
        catch(Exception ee){
        	ee.printStackTrace();
        	log.fatal("unable to check current substitute item is duplicate or not", ee);
            throw new MFFoundationException("unable to check current substitute item is duplicate or not", ee);
        }
         finally {
            try {
            	 if (rs != null) {
                     rs.close();
                 }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
               e.printStackTrace();
            }
        }
        return false;
	}
	/**
	 * Finds every substitute record of the given type that belongs to any of userIds, applies to
	 * the given process and activity, and is active at the current time. The result maps each
	 * canonical user-id instance to one SubstituteViewVO that merges all of that user's matching
	 * records.
	 */
	public IdentityHashMap getAllSubstituteViewOfActivity(SubstituteType substituteType, Set userIds, String pdid,
                                          String adid,Connection conn) throws MFFoundationException {
		 if (log.isDebugEnabled()) {
	            log.debug("get substitute view of userIds#" + userIds
	            		+"process # "+pdid+", activity #"+adid);
	        }
	        PreparedStatement stmt = null;
	        ResultSet rs=null;
	        try {
	        	StringBuffer sql=new StringBuffer();
	        	sql.append("SELECT  ");
	        	sql.append(" ID,USER_ID, SCOPE_TYPE, VALID_FROM,VALID_TO,SUBSTITUTOR ");
	 		    sql.append(" FROM  "+getSchema()+"WF_SUBSTITUTE WHERE SUBSTITUTE_TYPE = ? AND ");
	 		    sql.append(" ( ");
	 		    // Writes one USER_ID=? alternative per element of userIds, joined by OR. The
	 		    // binding loop below walks the same set, so the counts agree.
	 		    for(int i=0;i<userIds.size();i++){
	 		    	if(i>0)
	 		    		sql.append(" OR ");
	 		    	sql.append(" USER_ID=? ");
	 		    }
	 		    sql.append(" ) ");

	 		    // match by scope: all, process definition, or activity definition
	 		    sql.append(" AND ( ");
	 		    // Scope 1 matches any process, scope 2 needs the process definition to match, and
	 		    // scope 3 needs both the process and the activity definition to match.
	 		    sql.append(" ( ( SCOPE_TYPE = 1 ");
		 		sql.append(" ) ");
		 		sql.append("  OR ( SCOPE_TYPE = 2 AND PROCESS_DEF_ID = ?  ");
	 		    sql.append(" ) ");
	 		    sql.append("  OR ( SCOPE_TYPE = 3 AND PROCESS_DEF_ID = ?  AND ACTIVITY_DEF_ID = ? ");
	 		    sql.append(" )) ) ");

	 		  // A record is active when now lies strictly inside its window, and a null bound
	 		  // counts as open on that side.
	 		  sql.append(" AND (( VALID_FROM IS NULL OR VALID_FROM <  ?) ");
	 		 sql.append(" AND ( VALID_TO IS NULL OR VALID_TO > ?)) ");
	         stmt = conn.prepareStatement(sql.toString());
	         if (sqlLog.isDebugEnabled()) {
	                sqlLog.debug(sql.toString());
	            }
	         int i=0;
	         stmt.setInt(++i, substituteType.getValue());
	         Timestamp curTime=new Timestamp(System.currentTimeMillis());
	         // Binds the user ids in the set's iteration order, right after the type. Each element
	         // must be a String or the cast fails.
	         for(Iterator iter=userIds.iterator();iter.hasNext();){
		  	   String userId=(String)iter.next();
		  	  stmt.setString(++i, userId);
		    }

		   // pdid is bound twice, once for the scope 2 test and once for the scope 3 test,
		   // followed by adid for scope 3.
		   stmt.setString(++i, pdid);
		   stmt.setString(++i, pdid);
		   stmt.setString(++i, adid);
		   stmt.setTimestamp(++i, curTime);
		   stmt.setTimestamp(++i, curTime);
	         rs=stmt.executeQuery();
	         // Keyed by identity, so lookups depend on canonicalUserId handing back the set's own
	         // instance for each row.
	         IdentityHashMap substitutes=new IdentityHashMap();
	         while(rs.next()) {
	        	i=0;
	        	// Reads and discards the ID column only so that the index stays in step with the
	        	// select list.
	        	rs.getString(++i);
	        	// Example: userIds holds an instance of "u1", and two rows come back for "u1".
	        	// Both resolve to that instance, so the second row finds the view built from the
	        	// first and adds to it.
	        	String userId=canonicalUserId(userIds, rs.getString(++i));
	        	int type=rs.getInt(++i);
	        	Timestamp validFrom=rs.getTimestamp(++i);
	        	Timestamp validTo=rs.getTimestamp(++i);
	        	String substitutor=rs.getString(++i);
	        	SubstituteViewVO substituteView=null;
	        	// The first row for a user creates the view, and later rows for the same user add
	        	// to it.
	        	if(substitutes.containsKey(userId)){
	        		substituteView=(SubstituteViewVO)substitutes.get(userId);
	        	}else
	        		substituteView=new SubstituteViewVO();

	        	// A scope 1 row fills the user-level fields. The query has no ORDER BY, so if a
	        	// user has several scope 1 rows, the last one read decides those fields.
	        	if(type==1){
	        		substituteView.setSubstitutor(substitutor);
	        		substituteView.setUserId(userId);
	        		substituteView.setValidFromDate(validFrom);
	        		substituteView.setValidToDate(validTo);
	        		substituteView.setForAllFlag(true);
	        	}
	        	else if(type==2){
	        		// A scope 2 row goes into the per-process entry. It is keyed by the pdid
	        		// argument, not by a value read from the row, which the WHERE clause already
	        		// forces to be equal.
	        		ProcSubstituteViewVO procSubstitute=null;
	        		if(substituteView.getProcSubstituteItem(pdid)!=null){
	        	        procSubstitute=(ProcSubstituteViewVO)substituteView.getProcSubstituteItem(pdid);
	        		}
	        		else{
		        		 procSubstitute=new ProcSubstituteViewVO();
	        		}
	        		// The process name is set to the definition id, because the select list has no
	        		// process-name column.
	        		procSubstitute.setProcessName(pdid);
	        		procSubstitute.setUserId(userId);
	        		procSubstitute.setValidFromDate(validFrom);
	        		procSubstitute.setValidToDate(validTo);
	        		procSubstitute.setSubstitutor(substitutor);
	        		procSubstitute.setForProcessFlag(true);
	        		substituteView.addProcSubstituteItem(pdid, procSubstitute);
	        	}else if(type==3){
	        		// A scope 3 row reuses or creates the same per-process entry and adds an
	        		// activity item keyed by the adid argument, so only one activity key is ever
	        		// filled by this method.
	        		ProcSubstituteViewVO procSubstitute=null;
	        		if(substituteView.getProcSubstituteItem(pdid)!=null){
	        			procSubstitute=(ProcSubstituteViewVO)substituteView.getProcSubstituteItem(pdid);
	        		}
	        		else{
		        		procSubstitute=new ProcSubstituteViewVO();
	        		}
	        		procSubstitute.setProcessName(pdid);
	        		procSubstitute.setUserId(userId);
	        		// The activity item carries only the window and the substitutor. User and
	        		// process data stay on the enclosing process entry.
	        		SubstituteItemViewVO itemView=new SubstituteItemViewVO();
	        		itemView.setValidFromDate(validFrom);
	        		itemView.setValidToDate(validTo);
	        		itemView.setSubstitutor(substitutor);
	        		procSubstitute.addActSubstituteItem(adid, itemView);
	        		substituteView.addProcSubstituteItem(pdid, procSubstitute);
	        	}
	        	// Storing again after every row is harmless for an existing key and is needed the
	        	// first time a user appears.
	        	substitutes.put(userId, substituteView);
	         }
	        return substitutes;

	        } catch (SQLException e) {
	            log.fatal("get substitute view of activity #" +adid, e);
	            throw new MFFoundationException("get substitute view of activity #" +adid, e);
	        }
	        catch(Exception ee){
	        	ee.printStackTrace();
	        	log.fatal("get substitute view of activity #" +adid,ee);
	            throw new MFFoundationException("get substitute view of activity #" +adid, ee);
	        }
	         finally {
	            try {
	            	if (rs != null) {
	                    rs.close();
	                }
	                if (stmt != null) {
	                    stmt.close();
	                }

	            } catch (SQLException e) {
	               e.printStackTrace();
	            }
	        }
	}

	/**
	 * Returns every row that matches a caller-written WHERE condition, in an order the caller
	 * writes, as new SubstituteItem objects. Returns an empty list when nothing matches.
	 */
	public List querySubstituteItems(String filter,String orderFilter,Connection conn) throws MFFoundationException{
		 if (log.isDebugEnabled()) {
	            log.debug("query substitute items of filter#"+filter+",orderFilter is: "+orderFilter);
	        }
	        PreparedStatement stmt = null;
	        ResultSet rs=null;
	        try {
	        	StringBuffer sql=new StringBuffer();
	        	sql.append("SELECT  ");
	        	sql.append(" ID,SUBSTITUTE_TYPE,SCOPE_TYPE,PROCESS_NAME, PROCESS_DEF_ID, ACTIVITY_NAME,ACTIVITY_DEF_ID, VALID_FROM,");
	        	sql.append("VALID_TO,SUBSTITUTOR,USER_ID,LAST_MODIFIED_DATE ");
	 		    sql.append(" FROM  "+getSchema()+"WF_SUBSTITUTE ");

	 		   StringBuffer whereStr=new StringBuffer();
	 		   // The filter is appended as raw SQL text after " WHERE ". It is not a bound
	 		   // parameter, so its column names and literals must be valid SQL for this table.
	 		   if(filter!=null&&filter.length()>0){
	 			 whereStr.append(" WHERE " + filter);
	 		   }
	 		   // The order text is appended as it stands, so it must contain its own ORDER BY
	 		   // keyword. It is used even when the filter is empty.
	 		   if (orderFilter!=null && orderFilter.length() > 0) {
	 			  whereStr.append(" " + orderFilter);
	 		   }
	 		   sql.append(whereStr.toString());
		       stmt = conn.prepareStatement(sql.toString());
	         if (sqlLog.isDebugEnabled()) {
	                sqlLog.debug(sql.toString());
	            }
	         rs=stmt.executeQuery();
	         // Rows are added in the order the database returns them, and a new item is built for
	         // each row.
	         List items=new ArrayList();
	         SubstituteItem  item=null;
	         while(rs.next()){
	        	 int i=0;
	        	 item=new SubstituteItem();
	        	 String id=rs.getString(++i);
	        	 int type=rs.getInt(++i);
	        	 int scopeType=rs.getInt(++i);
	        	 String processName=rs.getString(++i);
	        	 String pdid=rs.getString(++i);
	        	 String activityName=rs.getString(++i);
	        	 String adid=rs.getString(++i);
	        	 Timestamp validFrom=rs.getTimestamp(++i);
	        	 Timestamp validTo=rs.getTimestamp(++i);
	        	 String substitutor=rs.getString(++i);
	        	 String userId=rs.getString(++i);
	        	 Timestamp lastModified=rs.getTimestamp(++i);
	        	 item.setId(id);
	        	 item.setSubstituteType(SubstituteType.valueToType(type));
	        	 item.setProcessName(processName);
	        	 item.setPdid(pdid);
	        	 item.setScopeType(ScopeType.valueToType(scopeType));
	        	 item.setActivityName(activityName);
	        	 item.setAdid(adid);
	        	 item.setUserId(userId);
	        	 item.setValidFromDate(validFrom);
	        	 item.setValidToDate(validTo);
	        	 item.setSubstitutorId(substitutor);
	        	 item.setLastModifiedDate(lastModified);
	        	 items.add(item);
	         }

	        return items;

	        } catch (SQLException e) {
	            log.fatal("query substitute items of filter#"+filter+",orderFilter is: "+orderFilter, e);
	            throw new MFFoundationException("query substitute items of filter#"+filter+",orderFilter is: "+orderFilter, e);
	        }
	        catch(Exception ee){
	        	ee.printStackTrace();
	        	log.fatal("query substitute items of filter#"+filter+",orderFilter is: "+orderFilter,ee);
	            throw new MFFoundationException("query substitute items of filter#"+filter+",orderFilter is: "+orderFilter, ee);
	        }
	         finally {
	            try {
	            	if (rs != null) {
	                    rs.close();
	                }
	                if (stmt != null) {
	                    stmt.close();
	                }

	            } catch (SQLException e) {
	               e.printStackTrace();
	            }
	        }
	}

	/**
	 * Looks up one item by primary key. Returns null when no row has itemId.
	 */
	public SubstituteItem getSubstituteItem(String itemId, Connection conn) throws MFFoundationException{
		 if (log.isDebugEnabled()) {
	            log.debug("get substitute item of itemId#"+itemId);
	        }
	        PreparedStatement stmt = null;
	        ResultSet rs=null;
	        try {
	        	StringBuffer sql=new StringBuffer();
	        	sql.append("SELECT  ");
	        	sql.append(" ID,SUBSTITUTE_TYPE,SCOPE_TYPE,PROCESS_NAME, PROCESS_DEF_ID, ACTIVITY_NAME,ACTIVITY_DEF_ID, VALID_FROM,");
	        	sql.append("VALID_TO,SUBSTITUTOR,USER_ID,LAST_MODIFIED_DATE ");
	 		    sql.append(" FROM  "+getSchema()+"WF_SUBSTITUTE WHERE ID = ?");
		      	stmt = conn.prepareStatement(sql.toString());
	         if (sqlLog.isDebugEnabled()) {
	                sqlLog.debug(sql.toString());
	            }
	         stmt.setString(1, itemId);

	         rs=stmt.executeQuery();
	         SubstituteItem  item=null;
	         // The loop keeps only the last row it reads. ID is the key, so at most one row is
	         // expected.
	         while(rs.next()){
	        	 int i=0;
	        	 item=new SubstituteItem();
	        	 String id=rs.getString(++i);
	        	 int type=rs.getInt(++i);
	        	 int scopeType=rs.getInt(++i);
	        	 String processName=rs.getString(++i);
	        	 String pdid=rs.getString(++i);
	        	 String activityName=rs.getString(++i);
	        	 String adid=rs.getString(++i);
	        	 Timestamp validFrom=rs.getTimestamp(++i);
	        	 Timestamp validTo=rs.getTimestamp(++i);
	        	 String substitutor=rs.getString(++i);
	        	 String userId=rs.getString(++i);
	        	 Timestamp lastModifiedDate=rs.getTimestamp(++i);
	        	 item.setId(id);
	        	 item.setSubstituteType(SubstituteType.valueToType(type));
	        	 item.setProcessName(processName);
	        	 item.setPdid(pdid);
	        	 item.setActivityName(activityName);
	        	 item.setAdid(adid);
	        	 item.setUserId(userId);
	        	 item.setScopeType(ScopeType.valueToType(scopeType));
	        	 item.setValidFromDate(validFrom);
	        	 item.setValidToDate(validTo);
	        	 item.setSubstitutorId(substitutor);
	        	 item.setLastModifiedDate(lastModifiedDate);
	         }

	        // A null return means not found. Failures are thrown, never returned as null.
	        return item;

	        } catch (SQLException e) {
	            log.fatal("unable to get substitute item of itemId#"+itemId, e);
	            throw new MFFoundationException("unable to get substitute item of itemId#"+itemId, e);
	        }
	        catch(Exception ee){
	        	ee.printStackTrace();
	        	log.fatal("unable to get substitute item of itemId#"+itemId,ee);
	            throw new MFFoundationException("unable to get substitute item of itemId#"+itemId, ee);
	        }
	         finally {
	            try {
	            	if (rs != null) {
	                    rs.close();
	                }
	                if (stmt != null) {
	                    stmt.close();
	                }

	            } catch (SQLException e) {
	               e.printStackTrace();
	            }
	        }
	}

	/**
	 * Deletes the row with the given id. An id that matches nothing deletes nothing and raises no
	 * error.
	 */
	public void deleteSubstituteItem(String substituteId, Connection conn) throws MFFoundationException{
		 if (log.isDebugEnabled()) {
	            log.debug("delete substitute info #" + substituteId);
	        }
	        PreparedStatement stmt = null;
	        try {
	          StringBuffer sql=new StringBuffer();
	 		sql.append("DELETE FROM "+getSchema()+"WF_SUBSTITUTE WHERE ID = ? ");
	        stmt = conn.prepareStatement(sql.toString());
	         if (sqlLog.isDebugEnabled()) {
	                sqlLog.debug(sql.toString());
	            }
	         stmt.setString(1, substituteId);
	         // The count of affected rows is not checked.
	         stmt.executeUpdate();

	        } catch (SQLException e) {
	            log.fatal("Unable to delete substitute for #" + substituteId, e);
	            throw new MFFoundationException("Unable to delete substitute for #"+substituteId, e);
	        }
	        catch(Exception ee){
	        	ee.printStackTrace();
	        	log.fatal("Unable to delete substitute for #" + substituteId, ee);
	            throw new MFFoundationException("Unable to delete substitute for #"+substituteId, ee);
	      }
	        finally {
	            try {
	                if (stmt != null) {
	                    stmt.close();
	                }
	            } catch (SQLException e) {
	               e.printStackTrace();
	            }
	        }
	}

	/**
	 * Deletes every row whose substitutor is fromUserId and every row whose owner is toUserId. It
	 * inserts and rewrites nothing, so both sets of records are simply removed.
	 */
	public void transferSubstituteItem(String fromUserId, String toUserId, Connection conn) throws MFFoundationException{
		 if (log.isDebugEnabled()) {
	            log.debug("transfer substitute info from userId#" +fromUserId+" to userId#"+toUserId);
	        }
	        PreparedStatement stmt = null;
	        try {
	          StringBuffer sql=new StringBuffer();
	 		// The OR means a row matching either condition is deleted, and a row matching both is
	 		// deleted only once.
	 		sql.append("DELETE FROM "+getSchema()+"WF_SUBSTITUTE WHERE  SUBSTITUTOR = ? OR USER_ID = ? ");
	        stmt = conn.prepareStatement(sql.toString());
	         if (sqlLog.isDebugEnabled()) {
	                sqlLog.debug(sql.toString());
	            }
	           // fromUserId is matched against SUBSTITUTOR and toUserId against USER_ID. These
	           // positions follow the placeholder order in the statement.
	           stmt.setString(1, fromUserId);
	           stmt.setString(2, toUserId);
	           stmt.executeUpdate();

	        } catch (SQLException e) {
	            log.fatal("Unable to transfer substitute info from userId#"+fromUserId+
	            		" to userId#"+toUserId, e);
	            throw new MFFoundationException("Unable to transfer substitute info from userId#"+fromUserId+
	            		" to userId#"+toUserId, e);
	        }
	        catch(Exception ee){
	        	ee.printStackTrace();
	        	log.fatal("Unable to transfer substitute info from userId#"+fromUserId+
	            		" to userId#"+toUserId, ee);
	            throw new MFFoundationException("Unable to transfer substitute info from userId#"+fromUserId+
	            		" to userId#"+toUserId, ee);
	      }
	        finally {
	            try {
	                if (stmt != null) {
	                    stmt.close();
	                }
	            } catch (SQLException e) {
	               e.printStackTrace();
	            }
	        }
	}

	/**
	 * Deletes all rows whose ids are in substituteIds with a single statement, so either all of
	 * them go or the statement fails as a whole.
	 */
	public void deleteSubstituteItems(List substituteIds,Connection conn) throws MFFoundationException {
		 if (log.isDebugEnabled()) {
	            log.debug("delete substitute infos #" + substituteIds);
	        }
	        // A null or empty list returns before any SQL is built, so no statement ends in a bare
	        // WHERE.
	        if(substituteIds==null||substituteIds.size()==0){
	        	return;
	        }
	        PreparedStatement stmt = null;
	        try {
	          StringBuffer sql=new StringBuffer();
	          sql.append("DELETE FROM "+getSchema()+"WF_SUBSTITUTE WHERE ");
	         if (sqlLog.isDebugEnabled()) {
	                sqlLog.debug(sql.toString());
	            }
	         StringBuffer whereStr=new StringBuffer();
	         // Builds one "ID = ?" term per list element and joins them with OR. For example,
	         // three ids give " ID = ?  OR ID = ?  OR ID = ? ".
	         for(int i=0;i<substituteIds.size();i++) {
	        	 if(whereStr.length()==0){
	        		 whereStr.append(" ID = ? ");
	        	 }else{
	        		 whereStr.append(" OR ID = ? ");
	        	 }
	         }
	         sql.append(whereStr.toString());
	         stmt = conn.prepareStatement(sql.toString());
	         int i=0;
	         // Binds the ids in list order to match the placeholders. Each element must be a
	         // String, and duplicates only bind the same value twice.
	         for(Iterator iter=substituteIds.iterator();iter.hasNext();){
	        	   String substituteId=(String)iter.next();
	        	   stmt.setString(++i, substituteId);
	         }
	        stmt.executeUpdate();

	        } catch (SQLException e) {
	            log.fatal("Unable to delete substitutes for #" + substituteIds, e);
	            throw new MFFoundationException("Unable to delete substitutes for #"+substituteIds, e);
	        }
	        catch(Exception ee){
	        	ee.printStackTrace();
	        	log.fatal("Unable to delete substitute for #" + substituteIds, ee);
	            throw new MFFoundationException("Unable to delete substitute for #"+substituteIds, ee);
	      }
	        finally {
	            try {
	                if (stmt != null) {
	                    stmt.close();
	                }
	            } catch (SQLException e) {
	               e.printStackTrace();
	            }
	        }

	}

}
