package com.gallarel.engine.service.event.impl;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.proxy.SpringAdapter;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.quartz.utils.ConnectionProvider;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

/**
 * Gives the scheduler's job store connections of the engine's data source (the Spring bean, or the
 * JNDI name when no bean has it).
 */
public class EngineConnectionProvider implements ConnectionProvider {

	private DataSource dataSource;

	public Connection getConnection() throws SQLException {
		return getDataSource().getConnection();
	}

	public void shutdown() throws SQLException {
	}

	/**
	 * Connections that take part in the running request's Spring transaction, if any: what the
	 * request schedules becomes visible to the scheduler with the request's own rows.
	 */
	public static class Transactional extends EngineConnectionProvider {
		public Connection getConnection() throws SQLException {
			return new TransactionAwareDataSourceProxy(getDataSource()).getConnection();
		}
	}

	synchronized DataSource getDataSource() throws SQLException {
		if (dataSource == null) {
			String name = MFSystemProperties.getInstance().getDSNaming().trim();
			String beanName = name.startsWith("java:comp/env/") ? name.substring(14) : name;
			try {
				dataSource = (DataSource) SpringAdapter.getBean(beanName);
			} catch (RuntimeException e) {
				try {
					dataSource = (DataSource) new InitialContext().lookup(name);
				} catch (Exception ne) {
					SQLException se = new SQLException("no data source " + name);
					se.initCause(e);
					throw se;
				}
			}
		}
		return dataSource;
	}
}
