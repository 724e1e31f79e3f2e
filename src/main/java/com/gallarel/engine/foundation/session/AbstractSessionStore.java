/*
 * Stores login sessions in two tables through a JDBC connection supplied by the caller. WF_SESSION
 * holds one row per session, and WF_SESSION_DETAIL holds up to two text rows with the joined
 * department ids and roles. createSession writes both tables and assigns the id, getSession
 * rebuilds a SessionVO from them, and getMajorSession refreshes only the two dates. deleteSession
 * and cleanUpSession remove rows from both tables, while updateSession moves only the expiry.
 * Every table name is prefixed by getSchema, and no method here commits or rolls back, so
 * transaction boundaries belong to whoever owns the connection.
 */
package com.gallarel.engine.foundation.session;

import com.gallarel.api.identity.BasicMFRole;
import com.gallarel.api.identity.MFRole;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.SessionVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The only state is the two loggers, so the subclasses inherit all of this SQL as written.
 * Application messages go to MatrixLogic and statement text goes to MatrixSQL, which logs it only
 * at debug level.
 */
public class AbstractSessionStore implements SessionStore
{
    private final static Log log = LogFactory.getLog("MatrixLogic");
    private final static Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * Returns the configured schema followed by a dot, or an empty string when the setting is null
     * or blank, so every caller can simply prepend the result. For example, schema APP turns
     * WF_SESSION into APP.WF_SESSION. The setting is read from the system properties on every call
     * rather than cached.
     */
    protected String getSchema()
    {
        String schema = MFSystemProperties.getInstance().getSchema();

        if (schema == null || schema.trim().length() <= 0)
        {
            return "";
        }
        return schema + ".";
    }

    /**
     * Gives the session a new id made of "wf" plus a random UUID, inserts the main row and then at
     * most two detail rows, and returns the same object with the id set. Any failure, including a
     * null start date, is logged and rethrown as MFFoundationException without the cause. A row
     * already inserted before the failure is left for the connection's transaction to keep or
     * discard.
     */
    public SessionVO createSession(SessionVO session, Connection conn) throws MFFoundationException
    {

        if (log.isDebugEnabled())
        {
            log
                    .debug("create new session #" + session.getUserId() + " create date is: "
                            + session.getStartDate());
        }

        String newSessionId = null;
        PreparedStatement stmtDetail = null;
        PreparedStatement stmt = null;
        try
        {
            newSessionId = "wf" + UUID.randomUUID().toString();
            // START_DATE is stored as epoch milliseconds in a numeric column, while EXPIRED_DATE
            // is stored as a timestamp. getSession and getMajorSession read both back the same
            // way, so the write and the reads must change together.
            long startDateNum = session.getStartDate().getTime();

            StringBuffer sql = new StringBuffer();
            sql.append(" INSERT INTO  " + getSchema() + "WF_SESSION(");
            sql.append(" SESSION_ID,USER_ID, USER_NAME, ORG_ID, START_DATE, EXPIRED_DATE)");
            sql.append(" VALUES(?,?,?,?,?,?)");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, newSessionId);
            stmt.setString(2, session.getUserId());
            stmt.setString(3, session.getUserName());
            stmt.setString(4, session.getOrgId());
            stmt.setLong(5, startDateNum);
            stmt.setTimestamp(6, session.getExpiredDate());
            stmt.executeUpdate();

            //插入会话详细信息
            StringBuffer sqlDetail = new StringBuffer();
            sqlDetail.append(" INSERT INTO  " + getSchema() + "WF_SESSION_DETAIL(");
            sqlDetail.append(" SESSION_ID, TYPE, NAME)");
            sqlDetail.append(" VALUES(?,?,?)");

            // One prepared statement serves both detail inserts; only its parameters change
            // between the department row and the role row.
            stmtDetail = conn.prepareStatement(sqlDetail.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sqlDetail.toString());
            }
            // Department ids are joined with commas and no spaces, so [D1, D2] becomes "D1,D2",
            // and are stored under TYPE 4. A null or empty list writes no detail row at all.
            StringBuffer depIdsValue = new StringBuffer();
            List depIds = session.getDepIds();
            if (depIds != null && depIds.size() > 0)
            {
                Iterator iter = depIds.iterator();
                while (iter.hasNext())
                {
                    String groupId = (String) iter.next();

                    depIdsValue.append(groupId);
                    if (iter.hasNext())
                    {
                        depIdsValue.append(",");
                    }
                }
                stmtDetail.setString(1, newSessionId);
                stmtDetail.setInt(2, 4);
                stmtDetail.setString(3, (depIdsValue.toString()));
                stmtDetail.executeUpdate();
            }
            // Roles are written as "roleId=limitDepId" pairs, e.g. "R1=D1,R2=D2". An unlimited role
            // is written as the bare role id, which getSession reads back as unlimited.
            StringBuffer roleIdsValue = new StringBuffer();
            List roles = session.getRoles();
            if (roles != null && roles.size() > 0)
            {
                Iterator iter = roles.iterator();
                while (iter.hasNext())
                {

                    MFRole role = (MFRole) iter.next();
                    String roleId = role.getRoleId();
                    String limitedDepId = role.getLimitDepId();

                    roleIdsValue.append(roleId);

                    // A limited role whose limit department is null still gets the equals sign,
                    // because StringBuffer appends null as the text "null".
                    if (!role.isUnLimited())
                    {
                        roleIdsValue.append("=");
                        roleIdsValue.append(limitedDepId);
                    }

                    if (iter.hasNext())
                    {
                        roleIdsValue.append(",");
                    }
                }
                // The role list goes under TYPE 3. getSession chooses its parsing by these same
                // two TYPE values, so both places must agree.
                stmtDetail.setString(1, newSessionId);
                stmtDetail.setInt(2, 3);
                stmtDetail.setString(3, (roleIdsValue.toString()));
                stmtDetail.executeUpdate();
            }
            log.debug("the created session id is:" + newSessionId + ",roleIds#" + roleIdsValue + ",depIds#" + depIds);
            // The id is set on the caller's object only after both inserts have succeeded, so on
            // failure the object keeps whatever id it already had.
            session.setSessionId(newSessionId);
            if (stmt != null)
            {
                stmt.close();
            }
            return session;
        } catch (SQLException e)
        {
            e.printStackTrace();
            log.fatal("Unable to create new session #" + session.getUserId() + " create date is: "
                            + session.getStartDate(), e);
            throw new MFFoundationException("Unable to create new session #" + session.getUserId()
                    + " create date is: " + session.getStartDate());

        } catch (Exception ee)
        {
            log.fatal("Unable to create new session #" + session.getUserId() + " create date is: "
                            + session.getStartDate(), ee);
            throw new MFFoundationException("Unable to create new session #" + session.getUserId()
                    + " create date is: " + session.getStartDate());
        } finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (stmtDetail != null)
                {
                    stmtDetail.close();
                }
            } catch (SQLException e)
            {
            }
        }
    }

    /**
     * Loads the main row and fails with MFFoundationException when no row matches the id. It then
     * appends the values from every detail row to the department and role lists that the new
     * SessionVO returns, keeping the order in which they were stored.
     */
    public SessionVO getSession(String sessionId, Connection conn) throws MFFoundationException
    {

        if (log.isDebugEnabled())
        {
            log.debug("get db session of #" + sessionId);
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;

        PreparedStatement stmtDetail = null;
        ResultSet rsDetail = null;
        try
        {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT USER_ID, USER_NAME, ORG_ID, START_DATE, EXPIRED_DATE FROM " + getSchema()
                    + "WF_SESSION ");
            sql.append(" WHERE SESSION_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, sessionId);
            rs = stmt.executeQuery();
            SessionVO session = null;
            // If several rows share the id, each one builds a fresh SessionVO and the last one
            // wins.
            while (rs.next())
            {
                session = new SessionVO();
                session.setSessionId(sessionId);
                session.setUserId(rs.getString(1));
                session.setUserName(rs.getString(2));
                session.setOrgId(rs.getString(3));
                session.setStartDate(new Timestamp(rs.getLong(4)));
                session.setExpiredDate(rs.getTimestamp(5));
            }
            // This exception is not a SQLException, so it passes the catch below unchanged and
            // reaches the caller with its own message.
            if (session == null)
            {
                throw new MFFoundationException("Unable to get , the session object doesn't exist");
            }

            //检索会话详细信息
            StringBuffer sqlDetail = new StringBuffer();
            sqlDetail.append(" SELECT TYPE, NAME FROM " + getSchema() + "WF_SESSION_DETAIL ");
            sqlDetail.append(" WHERE SESSION_ID = ? ");
            stmtDetail = conn.prepareStatement(sqlDetail.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sqlDetail.toString());
            }

            stmtDetail.setString(1, sessionId);
            rsDetail = stmtDetail.executeQuery();
            String name = null;
            while (rsDetail.next())
            {
                int type = rsDetail.getInt(1);
                name = rsDetail.getString(2);
                // Blank detail values are skipped, so an empty stored string adds no ids or roles.
                if (name == null || name.trim().length() <= 0)
                {
                    continue;
                }
                if (type == 4)
                {
                    // The tokenizer starts with whitespace delimiters, but nextToken(",") switches
                    // it to commas only for this token and every later one. So "D1,D2" yields D1
                    // and D2, and any spaces stay inside the ids.
                    StringTokenizer depIds = new StringTokenizer(name);
                    while (depIds != null && depIds.hasMoreTokens())
                    {
                        String depId = depIds.nextToken(",");

                        session.getDepIds().add(depId);
                    }
                }
                if (type == 3)
                {
                    StringTokenizer roles = new StringTokenizer(name);
                    while (roles.hasMoreTokens())
                    {
                        String roleValue = roles.nextToken(",");

                        String roleId = "";
                        String limitedDepId = "";
                        boolean isUnLimited = true;
                        BasicMFRole role = new BasicMFRole();
                        // An entry is split only when the equals sign comes after at least one
                        // character. "R1=D1" gives role R1 limited to D1, and "R2" gives an
                        // unlimited role with an empty limit department. "=D1" is kept whole as
                        // the id of an unlimited role.
                        int index = roleValue.indexOf("=");
                        if (index > 0)
                        {
                            roleId = roleValue.substring(0, index);
                            limitedDepId = roleValue.substring(index + 1);
                            isUnLimited = false;
                        } else
                        {
                            roleId = roleValue;
                        }

                        role.setRoleId(roleId);
                        role.setLimitDepId(limitedDepId);
                        role.setUnLimitedFlag(isUnLimited);
                        session.getRoles().add(role);
                    }
                }
            }
            return session;
        } catch (SQLException e)
        {
            e.printStackTrace();
            log.fatal("Unable to get get session of #" + sessionId, e);
            throw new MFFoundationException("Unable to get session of #" + sessionId);
        } finally
        {
            try
            {
                if (rsDetail != null)
                {
                    rsDetail.close();
                }
                if (stmtDetail != null)
                {
                    stmtDetail.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            } catch (SQLException e)
            {
            }
        }
    }

    /**
     * Refreshes only the start and expiry dates of an existing SessionVO from its main row and
     * returns the same object. When no row matches, the object comes back unchanged instead of
     * raising an error as getSession does.
     */
    public SessionVO getMajorSession(SessionVO session, Connection conn) throws MFFoundationException
    {

        if (log.isDebugEnabled())
        {
            log.debug("get major session of #" + session.getSessionId());
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT START_DATE, EXPIRED_DATE FROM " + getSchema() + "WF_SESSION ");
            sql.append(" WHERE SESSION_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, session.getSessionId());
            rs = stmt.executeQuery();
            while (rs.next())
            {
                session.setStartDate(new Timestamp(rs.getLong(1)));
                session.setExpiredDate(rs.getTimestamp(2));
            }

            return session;
        } catch (SQLException e)
        {

            log.fatal("Unable to get get major session of #" + session.getSessionId(), e);

            throw new MFFoundationException("Unable to get major session of #" + session.getSessionId());

        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            } catch (SQLException e)
            {
            }
        }
    }

    /**
     * Deletes the main row first and throws MFFoundationException if nothing was removed, so
     * detail rows are deleted only for a session that existed. The count from the detail delete is
     * not checked.
     */
    public void deleteSession(String sessionId, Connection conn) throws MFFoundationException
    {

        if (log.isDebugEnabled())
        {
            log.debug("delete session of #" + sessionId);
        }

        PreparedStatement stmt = null;
        PreparedStatement stmtDetail = null;
        try
        {
            StringBuffer sql = new StringBuffer();
            sql.append(" DELETE FROM " + getSchema() + "WF_SESSION WHERE SESSION_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, sessionId);
            int deletedNum = stmt.executeUpdate();

            if (deletedNum <= 0)
            {
                throw new MFFoundationException("Unable to delete , the session object doesn't exist");
            }

            //删除会话详细信息
            StringBuffer sqlDetail = new StringBuffer();
            sqlDetail.append(" DELETE FROM " + getSchema() + "WF_SESSION_DETAIL WHERE SESSION_ID = ? ");

            stmtDetail = conn.prepareStatement(sqlDetail.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sqlDetail.toString());
            }
            stmtDetail.setString(1, sessionId);
            stmtDetail.executeUpdate();
        } catch (SQLException e)
        {

            log.fatal("Unable to delete session #" + sessionId, e);

            throw new MFFoundationException("Unable to delete session #" + sessionId);

        } finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (stmtDetail != null)
                {
                    stmtDetail.close();
                }
            } catch (SQLException e)
            {
            }
        }
    }

    /**
     * Removes every session whose expiry is strictly before curTime, so a session expiring exactly
     * at curTime survives this pass.
     */
    public void cleanUpSession(Timestamp curTime, Connection conn) throws MFFoundationException
    {

        if (log.isDebugEnabled())
        {
            log.debug("clean up session of cleanUpTime:" + curTime);
        }

        PreparedStatement stmt = null;
        PreparedStatement stmtDetail = null;
        try
        {
            // Detail rows go first because their subquery finds the expired ids in WF_SESSION. If
            // the main rows were deleted first, the subquery would no longer match those detail
            // rows.
            StringBuffer sqlDetail = new StringBuffer();
            sqlDetail.append(" DELETE FROM " + getSchema() + "WF_SESSION_DETAIL WHERE SESSION_ID IN(");
            sqlDetail.append("SELECT SESSION_ID FROM " + getSchema() + "WF_SESSION WHERE EXPIRED_DATE < ? ) ");

            stmtDetail = conn.prepareStatement(sqlDetail.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sqlDetail.toString());
            }
            stmtDetail.setTimestamp(1, curTime);
            stmtDetail.executeUpdate();

            StringBuffer sql = new StringBuffer();
            sql.append(" DELETE FROM " + getSchema() + "WF_SESSION WHERE EXPIRED_DATE < ? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, curTime);
            stmt.executeUpdate();
        } catch (SQLException e)
        {

            log.fatal("cleanup expired session ", e);

            throw new MFFoundationException("cleanup expired session ");

        } finally
        {
            try
            {

                if (stmt != null)
                {
                    stmt.close();
                }
                if (stmtDetail != null)
                {
                    stmtDetail.close();
                }

            } catch (SQLException e)
            {
            }
        }
    }

    /**
     * Moves only the EXPIRED_DATE of one session; the start date, user fields and detail rows stay
     * as they are.
     */
    public void updateSession(String sessionId, Timestamp expiredTime, Connection conn) throws MFFoundationException
    {

        if (log.isDebugEnabled())
        {
            log.debug("update session #" + sessionId);
        }

        PreparedStatement stmt = null;
        try
        {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE " + getSchema() + "WF_SESSION SET ");
            sql.append(" EXPIRED_DATE = ? WHERE SESSION_ID = ?");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
            {
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, expiredTime);
            stmt.setString(2, sessionId);
            int updatedNum = stmt.executeUpdate();
            stmt.close();
            // Zero updated rows means no session has that id, and this is reported as
            // MFFoundationException rather than ignored.
            if (updatedNum <= 0)
            {
                throw new MFFoundationException("Unable to delete , the session object doesn't exist");
            }
        } catch (SQLException e)
        {
            log.fatal("Unable to update session #" + sessionId, e);
            throw new MFFoundationException("Unable to update session #" + sessionId);
        } finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            } catch (SQLException e)
            {
            }
        }
    }
}
