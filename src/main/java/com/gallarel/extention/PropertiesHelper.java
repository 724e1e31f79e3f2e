/*
 * Loads dsconfig.properties from the class path into a new Properties and returns it, printing the
 * stream and the key set to standard output.
 */
package com.gallarel.extention;

import java.io.InputStream;
import java.util.Properties;

public class PropertiesHelper {

    public Properties getDSProperty() {
       Properties prop = new Properties();
       try{
        ClassLoader classLoader = DBCPHelper.class.getClassLoader();
        InputStream fis = classLoader.getResourceAsStream("dsconfig.properties");
        System.out.println("------------------------ the fis is:"+fis);
        System.out.println("++++++++++++++++++++++++++++"+prop.keySet());
        
        String driver=prop.getProperty("driverClassName");
        String url=prop.getProperty("url");
        System.out.println("driver22 is:"+driver);
        System.out.println("url22 is:"+url);
        String user=prop.getProperty("user");
        String password=prop.getProperty("password");
        String maxPoolSize=prop.getProperty("maxPoolSize");
        
        // The stream is closed after loading. When the resource is missing, in is null and load
        // throws. The outer catch prints the error, and an empty Properties is returned.
        try (InputStream in = fis) {
            prop.load(in);
        }
        	   
       }catch(Exception e){
           e.printStackTrace();
       }
       return prop;
    }
}
