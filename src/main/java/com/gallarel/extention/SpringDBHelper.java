package com.gallarel.extention;

import com.gallarel.engine.proxy.SpringAdapter;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Spring DataSource util method
 *
 */
public class SpringDBHelper extends SpringAdapter{

    /**
     *
     * @return Connection of the "dataSource" bean
     * @throws SQLException
     */
    private static Connection getConnection() throws
        SQLException {
        // Reads the "dataSource" bean and takes a connection straight from it, not through
        // DataSourceUtils as DBHelper does.
        DataSource ds=(DataSource)getBean("dataSource");
        return ds.getConnection();
    }
}
