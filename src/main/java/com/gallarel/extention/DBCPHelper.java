/*
 * Builds a shared DBCP pool once, when the class loads, from dsconfig.properties on the class
 * path. Connections come either from that pool or, under local transactions, from the Spring
 * "dataSource" bean. Property values are trimmed. A missing file or any setup error leaves the
 * pool null.
 */
package com.gallarel.extention;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.proxy.SpringAdapter;

import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.SharedPoolDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * get Connection with DBCP Pool.
 */
public class DBCPHelper {

    private static DataSource ds=null;
    private static final Log log = LogFactory.getLog("MatrixLogic");

    static {
    	DriverAdapterCPDS cpds = new DriverAdapterCPDS();
        try {

        	Properties prop=new Properties();
            ClassLoader classLoader = DBCPHelper.class.getClassLoader();
            InputStream fis = classLoader.getResourceAsStream("dsconfig.properties");
            if(fis!=null){
                try{
                    prop.load(fis);
                }finally{
                    fis.close();
                }
                String driver=prop.getProperty("driverClassName");
                if(driver!=null) driver=driver.trim();
                log.debug("the driver is:"+driver);
                String url=prop.getProperty("url");
                if(url!=null) url=url.trim();
                log.debug("the url is:"+url);
                String user=prop.getProperty("user");
                if(user!=null) user=user.trim();
                log.debug("the user is:"+user);
                String password=prop.getProperty("password");
                if(password!=null) password=password.trim();
                log.debug("the password is:******");
                String maxPoolSize=prop.getProperty("maxPoolSize");

                cpds.setDriver(driver);
                cpds.setUrl(url);
                cpds.setUser(user);
                cpds.setPassword(password);
                SharedPoolDataSource tds =new SharedPoolDataSource();
        		tds.setConnectionPoolDataSource(cpds);
        		// maxPoolSize is optional. A value that is not an integer is ignored, and the pool
        		// keeps its default limit.
        		if(maxPoolSize!=null && maxPoolSize.trim().length()>0){
	        		try{
	        			tds.setMaxActive(Integer.valueOf(maxPoolSize.trim()));
	        		}catch(Exception e) {}
        		}
        		ds=tds;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Connection getConnection() {
    	// With local transactions enabled, Spring's DataSourceUtils returns the connection bound
    	// to the current transaction, if there is one.
    	boolean isExDS=MFSystemProperties.getInstance().isLocalTX();
    	Connection conn=null;
    	try{
    		if(isExDS){
    			// This local ds hides the static pool field within the branch.
    			DataSource ds=(DataSource)SpringAdapter.getBean("dataSource");
    			conn=DataSourceUtils.getConnection(ds);
        	}else{
            	// If the pool was never built, this call fails. Like any exception here, the
            	// failure is printed and null is returned.
            	conn= ds.getConnection();
            }
    	}catch(Exception e){e.printStackTrace();}
    	return conn;
    }
}
