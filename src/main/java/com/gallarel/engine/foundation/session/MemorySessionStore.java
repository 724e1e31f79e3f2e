/*
 * Keeps sessions in a process-wide Hashtable keyed by session id instead of in a database, reached
 * through the lazily created instance from getInstance. createSession assigns an id of the same
 * "wf" plus UUID form as the JDBC store and stores the caller's object itself. Later changes to
 * that object, such as the expiry set by updateSession, are therefore seen by every reader.
 * Depending on the getSession overload, a missing id either fails or returns null, and
 * cleanUpSession evicts entries whose expiry has passed. Failures are logged to the MatrixSQL
 * logger and rethrown as MFFoundationException.
 */
package com.gallarel.engine.foundation.session;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.SessionVO;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemorySessionStore
{
    private final static Log log = LogFactory.getLog("MatrixSQL");
    /**
     * The map is static, so every instance and thread shares it. Hashtable locks each single call
     * and rejects null keys and values.
     */
    private final static Hashtable userSessions = new Hashtable();

    /**
     * Counter behind getSequenceNumber, cycling through 0 to 99.
     */
    static long seq = 0;
    private static MemorySessionStore instance = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static MemorySessionStore getInstance()
    {
        if (instance == null)
        {
            instance = new MemorySessionStore();
        }
        return instance;
    }

    public SessionVO createSession(SessionVO session) throws MFFoundationException
    {
        if (log.isDebugEnabled())
        {
            log.debug("create new session #" + session.getUserId() + " create date is: "
                            + session.getStartDate());
        }

        try
        {
            session.setSessionId(generateSessionID());
            log.debug("the created session id is:" + session.getSessionId());
            userSessions.put(session.getSessionId(), session);
            return session;
        } catch (Exception e)
        {
            log.fatal("Unable to create new session #" + session.getUserId() + " create date is: "
                            + session.getStartDate(), e);
            throw new MFFoundationException("Unable to create new session #" + session.getUserId()
                    + " create date is: " + session.getStartDate());

        }
    }

    /**
     * The connection is not used. This overload throws MFFoundationException for an unknown id,
     * whereas getSession(String) returns null.
     */
    public SessionVO getSession(String sessionId, Connection conn) throws MFFoundationException
    {

        if (log.isDebugEnabled())
        {
            log.debug("get session of #" + sessionId);
        }

        try
        {
            // A null id makes Hashtable throw. Both that exception and the not-found exception
            // below are caught and replaced by the same "Unable to get session"
            // MFFoundationException.
            SessionVO session = (SessionVO) userSessions.get(sessionId);
            if (session == null)
            {
                throw new MFFoundationException("Unable to get , the session object doesn't exist");
            }
            return session;
        } catch (Exception e)
        {
            log.fatal("Unable to get get session of #" + sessionId, e);
            throw new MFFoundationException("Unable to get session of #" + sessionId);
        }
    }

    /**
     * Removing an unknown id does nothing; only a null id, which Hashtable rejects, ends in
     * MFFoundationException.
     */
    public void deleteSession(String sessionId) throws MFFoundationException
    {

        if (log.isDebugEnabled())
        {
            log.debug("delete session of #" + sessionId);
        }
        try
        {
            userSessions.remove(sessionId);
        } catch (Exception e)
        {
            log.fatal("Unable to delete session #" + sessionId, e);
            throw new MFFoundationException("Unable to delete session #" + sessionId);
        }
    }

    /**
     * Changes the expiry on the stored object in place, so no put is needed. An unknown id ends in
     * MFFoundationException.
     */
    public void updateSession(String sessionId, Timestamp expiredTime) throws MFFoundationException
    {

        if (log.isDebugEnabled())
        {
            log.debug("update session #" + sessionId);
        }
        try
        {
            SessionVO session = (SessionVO) userSessions.get(sessionId);
            if (session == null)
            {
                throw new MFFoundationException("Unable to update, the session object doesn't exist");
            }
            session.setExpiredDate(expiredTime);
        } catch (Exception e)
        {
            log.fatal("Unable to update session #" + sessionId, e);
            throw new MFFoundationException("Unable to update session #" + sessionId);
        }
    }

    /**
     * Expired keys are gathered while holding the Hashtable's own lock and removed afterwards, so
     * the key iterator is never walked while entries are being removed. Expiry is compared
     * strictly before curTime. An entry with a null expiry raises a NullPointerException, which is
     * rethrown as MFFoundationException carrying its message.
     */
    public void cleanUpSession(Timestamp curTime) throws MFFoundationException
    {

        if (log.isDebugEnabled())
        {
            log.debug("cleanup memory session ");
        }

        try
        {
            List expiredSessions = new ArrayList();
            synchronized (userSessions)
            {
                Iterator iter = userSessions.keySet().iterator();
                while (iter.hasNext())
                {
                    String key = (String) iter.next();
                    SessionVO session = (SessionVO) userSessions.get(key);
                    Timestamp expiredTime = session.getExpiredDate();
                    if (expiredTime.before(curTime))
                    {
                        expiredSessions.add(key);
                    }
                }
            }
            Iterator iter2 = expiredSessions.iterator();
            while (iter2.hasNext())
            {
                String key = (String) iter2.next();
                userSessions.remove(key);
            }
        } catch (Exception e)
        {

            e.printStackTrace();
            log.fatal("cleanup memory session error", e);

            throw new MFFoundationException(e.getMessage());
        }
    }

    // 设置指定的session
    public void setSession(String sessionId, SessionVO session)
    {
        // A null id or session is ignored silently instead of reaching Hashtable, which would
        // throw.
        if (sessionId == null || session == null)
        {
            return;
        }
        userSessions.put(sessionId, session);
    }

    /**
     * Returns null for an unknown id instead of throwing.
     */
    public SessionVO getSession(String sessionId) throws MFFoundationException
    {
        try
        {
            SessionVO session = (SessionVO) userSessions.get(sessionId);
            return session;
        } catch (Exception e)
        {
            log.fatal("Unable to get get session of #" + sessionId, e);
            throw new MFFoundationException("Unable to get session of #" + sessionId);
        }
    }

    // 返回活动的session数目
    public int getActiveSessionSize()
    {
        // Counts every stored entry, including expired ones that cleanUpSession has not yet
        // removed.
        return userSessions.size();
    }

    /**
     * Static and synchronized on the class; the uniqueness comes from UUID.randomUUID, not from
     * the sequence counter.
     */
    public synchronized static String generateSessionID()
    {
        String sessionId = "wf" + UUID.randomUUID().toString();
        return sessionId;
    }

    /**
     * Returns 0 through 99 in turn. After 99 is handed out the counter reads 100, which resets it
     * so that the next call returns 0.
     */
    static long getSequenceNumber()
    {
        if (seq > 99)
        {
            seq = 0;
        }

        long _seq = seq;
        seq += 1;
        return _seq;
    }

}
