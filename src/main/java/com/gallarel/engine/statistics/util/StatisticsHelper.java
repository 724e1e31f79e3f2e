/*
 * Keeps a process-wide cache of statistics table definitions keyed by table id, loaded from the
 * statistics store and checked against it on lookup. The singleton accessor fills the cache once
 * with the tables matched by the ST_IS_VALID=1 filter. Later lookups compare a cached table's last
 * date with the store's last-modified date, reload the table when it is stale, and drop it when
 * the store reports no date. Tables not yet cached are fetched by id on demand. Each store access
 * opens a connection through DBHelper, closes it in a finally block, and turns failures into
 * MFException with code 601.
 */
package com.gallarel.engine.statistics.util;

import com.gallarel.api.MFException;
import com.gallarel.engine.statistics.foundation.AbstractStatisticsStore;
import com.gallarel.engine.statistics.foundation.IStatisticsStore;
import com.gallarel.engine.statistics.model.StatisticsField;
import com.gallarel.engine.statistics.model.StatisticsTable;
import com.gallarel.extention.DBHelper;

import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatisticsHelper {

	/**
	 * Shared by every static and instance method; all database reads go through this store.
	 */
	private static IStatisticsStore statsStore = new AbstractStatisticsStore();
	private static StatisticsHelper helper;

	/**
	 * Map from table id to StatisticsTable; it stays null until initTableInfo runs, and each run
	 * replaces it with a new map.
	 */
	private static Map tableMap;
	private static final Log log = LogFactory.getLog("MatrixStatistic");

	/**
	 * Creates the singleton and loads the cache on the first call only; synchronized so that two
	 * first callers cannot both load it.
	 */
	public static synchronized StatisticsHelper getInstance() {
		if (helper == null) {
			helper = new StatisticsHelper();
			initTableInfo();
		}
		return helper;
	}

	/**
	 * Returns null for a null or blank id, or for an id the store no longer has.
	 */
	public StatisticsTable getStatisticsTableById(String tableId) {
		boolean isNew = false;
		if (tableMap == null) {
			initTableInfo();
			isNew = true;
		}
		StatisticsTable stable = null;
		if (tableId != null && tableId.trim().length() > 0) {
			Object tableObj = tableMap.get(tableId);
			if (tableObj != null) {
				stable = (StatisticsTable) tableObj;
				// If this call has just loaded the whole cache, the entry is returned as it is;
				// otherwise it is rechecked, which can reload it or evict it.
				if(!isNew) {
					stable = getLastStatisticsTable(stable);
					if (stable != null) {
						tableMap.put(stable.getId(), stable);
					}
				}
			} else {
				// Cache miss: the table is fetched straight from the store, and only a found table
				// is cached.
				stable = getLastStatisticsTable(tableId);
				if(stable != null){
					tableMap.put(stable.getId(), stable);
				} else {
					if (tableMap.containsKey(tableId)) {
						tableMap.remove(tableId);
					}
				}
			}	
		}
		return stable;
	}
	
	/**
	 * Returns null when fieldId is null or blank, when the table is not found, or when the table's
	 * field map has no such key.
	 */
	public StatisticsField getStatisticsField(String tableId, String fieldId) {
		StatisticsField sfield = null;
		if (fieldId != null && fieldId.trim().length() > 0) {
			StatisticsTable stable = this.getStatisticsTableById(tableId);
			if (stable != null) {
				Object fieldObj = stable.getFieldMap().get(fieldId);
				if (stable != null) {
					sfield = (StatisticsField) fieldObj;
				}
			}		
		}

		return sfield;
	}

	/**
	 * Reloads one table by id without any date check, replacing the cached entry or removing it.
	 */
	public void refreshTableMapById(String tableId) {
		if (tableId != null && tableId.trim().length() > 0) {
			StatisticsTable table = this.getLastStatisticsTable(tableId);
			if (table != null) {
				tableMap.put(tableId, table);
			} else {
				if (tableMap.containsKey(tableId)) {
					tableMap.remove(tableId);
				}
			}
		}
	}

	public void putTableToTableMap(StatisticsTable table) {
		if (table != null) {
			tableMap.put(table.getId(), table);
		}
	}

	/**
	 * Each element's toString is used as the key.
	 */
	public void removeTableFromTableMap(List tableIds) {
		if (tableIds != null && tableIds.size() > 0) {
			Iterator it = tableIds.iterator();
			while (it.hasNext()) {
				String tableId = it.next().toString();
                if (tableMap.containsKey(tableId)) {
                	tableMap.remove(tableId);
				}
			}
		}
    }

	private static synchronized void initTableInfo() {
		// The old map is replaced before loading starts, so a failed load leaves an empty or
		// partial cache, not the previous contents.
		tableMap = Collections.synchronizedMap(new HashMap());
		try {
			DBHelper.initConnection();
			Connection conn = DBHelper.getConnection();
			String filter = " ST_IS_VALID=1 ";
			List tables = statsStore.getStatisticsTables(filter, conn);
			if (tables != null && tables.size() > 0) {
				Iterator it = tables.iterator();
				while (it.hasNext()) {
					StatisticsTable table = (StatisticsTable) it.next();
					tableMap.put(table.getId(), table);
				}
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
            // The stack trace is printed only when debug logging is on; every failure becomes the
            // same MFException 601.
            throw new MFException(601, "初始统计表信息错误！");
		} finally {
			DBHelper.closeConnection();
		}

	}

	/**
	 * Rechecks a cached table against the store: a null last-modified date evicts it and returns
	 * null, and an earlier cached date causes a reload by id. Example: cached 10:00 and store
	 * 10:05 give a negative compareTo, so the table is reloaded; equal dates keep the cached
	 * object.
	 */
	private StatisticsTable getLastStatisticsTable(StatisticsTable table) {
		try {
			DBHelper.initConnection();
			Connection conn = DBHelper.getConnection();
			if (table != null) {
				Date lastDate = statsStore.getLastModifiedDateOfStatisticsTable(table.getId(), conn);
				if (lastDate == null) {
					if (tableMap.containsKey(table.getId())) {
						tableMap.remove(table.getId());
					}
					return null;
				}
				if (table.getLastDate().compareTo(lastDate) < 0) {
					table = statsStore.getStatisticsTableById(table.getId(), conn);
				}
			}
			// Puts the table back under its id, so a reloaded object replaces the stale one.
			if (table != null) {
				tableMap.put(table.getId(), table);
			} 

			return table;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
            throw new MFException(601, "获得统计表信息错误！");
		} finally {
			DBHelper.closeConnection();
		}
	}

	/**
	 * Fetches a table by id without touching the cache; a null or blank id returns null without
	 * querying.
	 */
	private StatisticsTable getLastStatisticsTable(String tableId) {

		try {
			DBHelper.initConnection();
			Connection conn = DBHelper.getConnection();
			StatisticsTable table = null;
			if (tableId != null && tableId.trim().length() > 0) {
				table = statsStore.getStatisticsTableById(tableId, conn);
			}
			return table;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
            throw new MFException(601, "获得统计表信息错误！");
		} finally {
			DBHelper.closeConnection();
		}
	}
	
	private StatisticsHelper() {
		
	}

}
