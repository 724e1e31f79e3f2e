/*
 * Supplies JDBC connections for two data sources, the main one and an "org" one, caching one of
 * each per thread for the span of a request. initConnection and closeConnection must be called in
 * matching pairs around the work. They keep a per-thread nesting count, and only the outermost
 * pair clears and then closes the cached connections. getConnection and getOrgConnection fill the
 * caches on demand through getNewConnection and getNewOrgConnection. Those use JNDI or, when local
 * transactions are configured, Spring beans.
 */
package com.gallarel.extention;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.MFServiceException;
import com.gallarel.engine.util.EngineUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * get Connection use JNDI.
 */
public class DBHelper {
    public DBHelper() {
    }

    public static void main(String[] args) {
    }

    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Cached main connection for this thread. setConnection also sets it directly.
     */
    private static final ThreadLocal<Connection> threadLocal = new ThreadLocal<Connection>();

    /**
     * Cached org connection. It is used only when the org data source name differs from the main
     * one.
     */
    private static final ThreadLocal<Connection> orgThreadLocal = new ThreadLocal<Connection>();

    // for same request in one thread
    private static final ThreadLocal<Integer> requestNumber = new ThreadLocal<Integer>();

    public static void initConnection() //for same request in one thread
    {
        Integer number = requestNumber.get();
        if(number==null) number = new Integer(0);
        // isGetConnByRequest is always true, so the caches are cleared only on entry at depth
        // zero. Example: init, init, close, close moves the count 1, 2, 1, 0. Only the first init
        // clears, and only the last close closes.
        if (number.intValue()==0 && EngineUtil.isGetConnByRequest()) { // init thread local
            // The slots are reset to null without closing anything they held.
            threadLocal.set(null);
            orgThreadLocal.set(null);
        }
        number = number.intValue()+1;
        requestNumber.set(number);
    }

    public static void closeConnection() //for same request in one thread
    {
        Integer number = requestNumber.get();
        if(number==null) number = new Integer(0);
        // The count never drops below zero. A close with no matching init therefore still reaches
        // depth zero and closes both connections.
        if(number.intValue()>0)number = number.intValue()-1;
        requestNumber.set(number);
        if (number.intValue()==0&&EngineUtil.isGetConnByRequest()) { // close and clear thread local
            Connection conn = threadLocal.get();
            Connection orgConn = orgThreadLocal.get();
            if (conn != null) {
                try {
                    // Close failures are ignored, so the org connection is still closed and both
                    // slots are still cleared.
                    conn.close();
                } catch (Exception ex) {
                }
                threadLocal.set(null);
            }
            if (orgConn != null) {
                try {
                    orgConn.close();
                } catch (Exception ex) {
                }
                orgThreadLocal.set(null);
            }
        }
    }


    /**
     *
     * can re set a region distributed connection to current connection
     * @param conn
     */
    public static void setConnection(Connection conn) {
            // The outermost closeConnection closes this connection like any cached one.
            threadLocal.set(conn);
    }

    /**
     * Inside a local (Spring) transaction every call returns the transaction's connection, not
     * cached. Otherwise one connection is kept per thread and reopened when it is null or closed;
     * closeConnection of the request's scope closes it. Any failure is rethrown as
     * MFServiceException.
     */
    public static Connection getConnection() throws MFServiceException {
      try {
          Connection conn = threadLocal.get();
          boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
          // With local transactions configured but no transaction active, control falls to the
          // caching branch. There getNewConnection still obtains the connection from the Spring
          // bean.
          if (isLocalTX && TransactionSynchronizationManager.isActualTransactionActive()) {
              return getNewConnection();
          } else {
              if (EngineUtil.isGetConnByRequest()) {
                // isClosed may throw. That, and any getNewConnection failure, become
                // MFServiceException below. A null from getNewConnection is cached, so the next
                // call tries again.
                if (conn == null || conn.isClosed()) {
                    conn = getNewConnection();
                    threadLocal.set(conn);
                    return conn;
                }
                else
                    return conn;
              } else {
                return getNewConnection();
              }
          }
      } catch (Exception e) {
          log.error("get connection error", e);
          throw new MFServiceException("unable to getConnection", e);
      }
    }

    public static Connection getOrgConnection() throws MFServiceException {
      try {
          String dsName = MFSystemProperties.getInstance().getDSNaming();
          String orgDSName = MFSystemProperties.getInstance().getOGDSNaming();
          // When the names are equal after trimming, the org connection is the main one, cached in
          // threadLocal, and orgThreadLocal stays empty. A null name fails here and surfaces as
          // MFServiceException.
          if(dsName.trim().equals(orgDSName.trim())){
            return getConnection();
          }
          else{
              if (EngineUtil.isGetConnByRequest()) {
                Connection conn = orgThreadLocal.get();
                if (conn == null || conn.isClosed()) {
                    conn = getNewOrgConnection();
                    orgThreadLocal.set(conn);
                    return conn;
                }
                else
                    return conn;
              } else {
                  return getNewOrgConnection();
              }
          }
      } catch (Exception e) {
          log.error("get org connection error", e);
          throw new MFServiceException("unable to getConnection", e);
      }
    }


    /**
     * JNDI lookup by name, or with local transactions a Spring bean. For the bean the
     * "java:comp/env/" prefix is dropped, e.g. "java:comp/env/jdbc/main" becomes "jdbc/main".
     * Errors are logged and rethrown as SQLException.
     */
    private static Connection getNewConnection() throws SQLException {
      boolean isLocalTX=false;
      Context ctx = null;
        try {
            // The naming context is created before the branch, so failing to create it aborts the
            // Spring path too.
            ctx = new InitialContext();
            String jndi = MFSystemProperties.getInstance().getDSNaming();
            isLocalTX = MFSystemProperties.getInstance().
                    isLocalTX();
            Connection conn = null;
            if (!isLocalTX) {
            	DataSource ds = (DataSource) ctx.lookup(jndi);
            	conn= ds.getConnection();
            } else {
            	  if(jndi!=null && jndi.trim().startsWith("java:comp/env/"))
            		   jndi=jndi.trim().substring(14);  //java:comp/env/  have 14 chars

            	  // Under local transactions the name is a Spring bean id. DataSourceUtils returns
            	  // the transaction-bound connection when one exists.
            	  DataSource ds=(DataSource)SpringAdapter.getBean(jndi);

            	  conn=DataSourceUtils.getConnection(ds);
            }

            // A null connection is only logged, not raised, and callers receive null.
            if (conn == null) {
                log.error("got connection is null, Invalid" +
                          " datasource config:" +
                          MFSystemProperties.getInstance().getDSNaming() +
                          ", please check it!");
            }
            return conn;
        } catch (Exception e) {
        	e.printStackTrace();
        	log.error(
                    "get connection error, current isLocalTX is:" + isLocalTX,
                    e);
            throw new SQLException("unable to get connection", e);
        } finally {
            // The naming context is closed on every path. Errors from closing are ignored.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Takes the same steps as getNewConnection, using the org data source name. Failures are
     * logged without printing the stack trace and rethrown with their own message.
     */
    private static Connection getNewOrgConnection() throws SQLException {
        boolean isLocalTX=false;
        Context ctx = null;
          try {
              ctx = new InitialContext();
              String jndi = MFSystemProperties.getInstance().getOGDSNaming();
              isLocalTX = MFSystemProperties.getInstance().
                      isLocalTX();
              Connection conn = null;
              if (!isLocalTX) {
              	DataSource ds = (DataSource) ctx.lookup(jndi);
            	conn= ds.getConnection();
              } else {
            	  if(jndi!=null && jndi.trim().startsWith("java:comp/env/"))
            		   jndi=jndi.trim().substring(14);  //java:comp/env/  have 14 chars

            	  DataSource ds=(DataSource)SpringAdapter.getBean(jndi);

            	  conn=DataSourceUtils.getConnection(ds);
              }

              if (conn == null) {
                  log.error("got connection is null, Invalid" +
                            " datasource config:" +
                            MFSystemProperties.getInstance().getOGDSNaming() +
                            ", please check it!");
              }
              return conn;
          } catch (Exception e) {
          	  log.error(
                      "get connection error, current isLocalTX is:" + isLocalTX,
                      e);
              throw new SQLException("unable to get org connection", e);
          } finally {
              if (ctx != null) {
                  try {
                      ctx.close();
                  } catch (Exception ignore) {
                  }
              }
          }
      }

}
