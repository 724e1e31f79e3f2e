/*
 * Uses every inherited default fragment unchanged, getdate() and convert(datetime,…,120) included.
 */
package com.gallarel.engine.statistics.sql;

public class SQLServerSQLFunction extends AbstractSQLFunction {

}
