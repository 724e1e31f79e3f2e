package com.gallarel.engine.statistics.foundation;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.statistics.model.Dimension;
import com.gallarel.engine.statistics.model.DimensionItem;
import com.gallarel.engine.statistics.model.DimensionSubitem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every method works on the caller's Connection and never commits, rolls back or closes it.
 * Multi-statement deletes are atomic only inside the caller's transaction. getSchema() is
 * prepended to each table name with no separator, so it must supply its own separator if not
 * empty.
 */
public class AbstractStatisticsStore implements IStatisticsStore {
    private static final Log log = LogFactory.getLog("MatrixStatistic");

    @Override
    public List getDimensionSubItemsOfItem(String itemId, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("get dimension sub items of item #"+itemId);
        }
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID,NAME,DIMENSION_ITEM_ID,CREATED_DATE ");
			sql.append(" FROM "+this.getSchema()+"WF_STATS_DIMENSION_SUBITEM WHERE DIMENSION_ITEM_ID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, itemId);
			
			rs = stmt.executeQuery();
			List items = new ArrayList();
			DimensionSubitem item = null;
			while (rs.next()) {
			    item = new DimensionSubitem();
				String id = rs.getString(1);
				String name = rs.getString(2);	
				String dimensionItemId = rs.getString(3);	
				Timestamp createdDate = rs.getTimestamp(4);
				
				item.setId(id);
				item.setName(name);
				item.setDimensionItemId(dimensionItemId);
				// CREATED_DATE must be non-null; a null timestamp fails at getTime().
				item.setCreatedDate(new Date(createdDate.getTime()));
				
				// A second query runs on the same connection while this result set is still open.
				// The driver must allow several open statements per connection.
				List list = getExpressionsOfDimensionSubItem(id,conn);
				
				// LinkedHashSet keeps the order the expressions were returned in and drops entries
				// equal to one already added.
				LinkedHashSet conditions = new LinkedHashSet();
				conditions.addAll(list);			
				item.setConditions(conditions);
				
				items.add(item);
			}
			return items;
		} catch (SQLException e) {
			log.fatal("Unable to get dimension sub items of item #"+itemId, e);
			throw new MFFoundationException("Unable to get dimension sub items of item #"+itemId);
		} finally {
			// Close failures are ignored so they cannot replace the returned value or the
			// exception already being thrown.
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    @Override
    public DimensionSubitem getDimensionSubItemById(String id, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("get dimension sub item by id #"+id);
        }
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID,NAME,DIMENSION_ITEM_ID,CREATED_DATE ");
			sql.append(" FROM "+this.getSchema()+"WF_STATS_DIMENSION_SUBITEM WHERE ID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, id);
			
			rs = stmt.executeQuery();

			DimensionSubitem item = null;
			// With no matching row the result is null. If several rows matched, the last one read
			// is returned.
			while (rs.next()) {
			    item = new DimensionSubitem();
				String subItemId = rs.getString(1);
				String name = rs.getString(2);	
				String dimensionItemId = rs.getString(3);
				Timestamp createdDate = rs.getTimestamp(4);	

				List exps = getExpressionsOfDimensionSubItem(subItemId,conn);				
				LinkedHashSet conditions = new LinkedHashSet();
				conditions.addAll(exps);	
				
				item.setId(id);
				item.setName(name);
				item.setDimensionItemId(dimensionItemId);
				item.setCreatedDate(new Date(createdDate.getTime()));
				item.setConditions(conditions);
			}
			return item;
		} catch (SQLException e) {
			log.fatal("Unable to get dimension sub item by id #"+id, e);
			throw new MFFoundationException("Unable to get dimension sub item by id #"+id);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    @Override
    public void createDimensionSubItem(DimensionSubitem item, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("create new dimension sub item ");
        }
        PreparedStatement stmt = null;		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_DIMENSION_SUBITEM (ID,NAME,DIMENSION_ITEM_ID,CREATED_DATE) ");
			sql.append(" VALUES(?,?,?,?) ");
			stmt = conn.prepareStatement(sql.toString());
			
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, item.getId());
			stmt.setString(2,item.getName());
			stmt.setString(3,item.getDimensionItemId());
			// getCreatedDate() must be non-null; it is converted to a JDBC Timestamp with
			// millisecond precision.
			stmt.setTimestamp(4, new Timestamp(item.getCreatedDate().getTime()));

			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to create new dimension sub item", e);
			throw new MFFoundationException("Unable to create new dimension sub item");
		} finally {
			try {
				if (stmt != null)
				    stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    @Override
    public void updateDimensionSubItem(DimensionSubitem item, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("update dimension sub item ");
        }
        PreparedStatement stmt = null;		
		try {
			StringBuffer sql = new StringBuffer();
			// Only NAME changes; DIMENSION_ITEM_ID and CREATED_DATE keep their stored values.
			sql.append(" UPDATE "+this.getSchema()+"WF_STATS_DIMENSION_SUBITEM SET NAME=?");
			sql.append(" WHERE ID=? ");
			
			stmt = conn.prepareStatement(sql.toString());
			
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, item.getName());
			stmt.setString(2,item.getId());
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update dimension sub item", e);
			throw new MFFoundationException("Unable to update dimension sub item");
		} finally {
			try {
				if (stmt != null)
				    stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    @Override
    public void deleteDimensionSubItem(List ids, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("delete dimension sub item by ids#"+(ids!=null?ids.toString():"null"));
        }
        // A null or empty list is a no-op: nothing is queried and nothing is deleted.
        if(ids!=null&&ids.size()>0){
            PreparedStatement stmt = null;		
    		try {
    			//Get expressions of dimension sub item
    		    StringBuffer sql = new StringBuffer();
    	        
    			List expressionIds = getExpressionIdsOfDimensionSubItem(ids,conn);
    			
    			// Link rows are deleted first, then the expressions, then the sub items
    			// themselves. The expression ids are read at 211, while these link rows still
    			// exist.
    			sql.append(" DELETE FROM "+this.getSchema()+"WF_STATS_SUBITEM_EXPRESSIONS ");
    			
    			// One placeholder per id: for 3 ids this builds " WHERE DIMENSION_SUBITEM_ID=?  OR
    			// DIMENSION_SUBITEM_ID=?  OR DIMENSION_SUBITEM_ID=? ". The size check at 205
    			// matters because an empty list would leave no WHERE clause and delete every row.
    			int size = ids.size();
    			for(int i=0;i<size;i++){
    			    if(i==0){
    			        sql.append(" WHERE DIMENSION_SUBITEM_ID=? ");
    			    }else{
    			        sql.append(" OR DIMENSION_SUBITEM_ID=? ");
    			    }
    			}
    			
    			stmt = conn.prepareStatement(sql.toString());				
    			int j=0;
    			// Values are bound as 1..n in iterator order, so the count must match the
    			// placeholders built above. Each id is bound via toString(), so a null element
    			// throws NullPointerException.
    			for(Iterator it = ids.iterator();it.hasNext();){
    			    j++;
    			    stmt.setString(j,it.next().toString());
    			}			
    			stmt.executeUpdate();
    			// Closed here because stmt is reassigned below, and the finally block only closes
    			// the last statement held.
    			stmt.close();			
    			
    			//Delete expressions
    			if(expressionIds!=null&&expressionIds.size()>0){
    			    deleteExpression(expressionIds,conn);
    			}    	       
    			
    			//Delete dimension sub item
    	        sql = new StringBuffer();
    	        sql.append(" DELETE FROM "+this.getSchema()+"WF_STATS_DIMENSION_SUBITEM ");
    	        for(int i=0;i<size;i++){
    			    if(i==0){
    			        sql.append(" WHERE ID=? ");
    			    }else{
    			        sql.append(" OR ID=? ");
    			    }
    			}
    	        
    	        if(log.isDebugEnabled()){
                    log.debug(sql.toString());
                }
    	        
    			stmt = conn.prepareStatement(sql.toString());
    			j=0;
    			for(Iterator it = ids.iterator();it.hasNext();){
    			    j++;
    			    stmt.setString(j,it.next().toString());
    			}
    			stmt.executeUpdate();					
    		} catch (SQLException e) {
    			log.fatal("Unable to delete dimension sub item by ids#"+(ids!=null?ids.toString():"null"), e);
    			throw new MFFoundationException("Unable to delete dimension sub item by ids#"+(ids!=null?ids.toString():"null"));
    		} finally {
    			try {
    				if (stmt != null)
    				    stmt.close();				
    			} catch (Exception e) {
    			}
    		}
        }
    }

    @Override
    public void deleteDimensionSubItemByItemId(String itemId, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("delete dimension sub items by itemId#"+itemId);
        }
        try {			
			StringBuffer sql = new StringBuffer();
		    List itemIds = new ArrayList();
		    itemIds.add(itemId);
		    List subItemIds = getDimensionSubItemIdsOfItem(itemIds,conn);
		    // An empty or null id list makes deleteDimensionSubItem do nothing, so an item with no
		    // sub items is not an error.
		    deleteDimensionSubItem(subItemIds,conn);
		} catch (Exception e) {
			log.fatal("Unable to delete dimension sub items by itemId#"+itemId, e);
			throw new MFFoundationException("Unable to delete dimension sub items by itemId#"+itemId);
		}
    }

    @Override
    public DimensionItem getDimensionItemById(String id, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("get dimension item by id #"+id);
        }
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID,NAME,IS_STATS_ITEM,SETUP_MODE,VARIABLE_ENGLISH_NAME,KEYWORD_VALUE,KEYWORD_VALUE_SQL, ");
			sql.append(" NUMBER_INTERVAL,DATE_INTERVAL,DAY_NUMBER,DIMENSION_ID,CREATED_DATE ");
			sql.append(" FROM "+this.getSchema()+"WF_STATS_DIMENSION_ITEM WHERE ID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, id);
			
			rs = stmt.executeQuery();			
			DimensionItem item = null;
			// Returns null when no row has this id. Sub items are loaded for every row read,
			// though only the last row's values are kept.
			while (rs.next()) {
			    item = new DimensionItem();
				String itemId = rs.getString(1);
				String name = rs.getString(2);	
				int isStatsItem = rs.getInt(3);
				int setupMode = rs.getInt(4);
				String variableEnglishName = rs.getString(5);
				String keywordValue = rs.getString(6);
				String keywordValueSQL = rs.getString(7);
				double numberInterval = rs.getDouble(8);
				int dateInterval = rs.getInt(9);
				int dayNumber = rs.getInt(10);
				String dimensionId = rs.getString(11);
				Timestamp createdDate = rs.getTimestamp(12);
				
				item.setId(id);
				item.setName(name);
				// Only a stored value of exactly 1 reads as true; 0 or any other number reads as
				// false.
				item.setIsStatisticsItem(isStatsItem==1);
				item.setSetupMode(setupMode);
				item.setVariableEnglishName(variableEnglishName);
				item.setKeyWordValues(keywordValue);
				item.setKeyWordValuesSql(keywordValueSQL);
				item.setNumberInterval(numberInterval);
				item.setDateInterval(dateInterval);
				item.setDayCount(dayNumber);
				item.setDimensionId(dimensionId);
				item.setCreatedDate(new Date(createdDate.getTime()));	
				
				List list = getDimensionSubItemsOfItem(itemId,conn);
				LinkedHashSet subItems = new LinkedHashSet();
				subItems.addAll(list); 
				
				item.setSubitems(subItems);
			}
			return item;
		} catch (SQLException e) {
			log.fatal("Unable to get dimension item by id #"+id, e);
			throw new MFFoundationException("Unable to get dimension item by id #"+id);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    @Override
    public void createDimensionItem(DimensionItem item, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("create new dimension item ");
        }
        PreparedStatement stmt = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_DIMENSION_ITEM(ID,NAME,IS_STATS_ITEM,SETUP_MODE,VARIABLE_ENGLISH_NAME,KEYWORD_VALUE,KEYWORD_VALUE_SQL, ");
			sql.append(" NUMBER_INTERVAL,DATE_INTERVAL,DAY_NUMBER,DIMENSION_ID,CREATED_DATE) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?) ");
			
			stmt = conn.prepareStatement(sql.toString());
			
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, item.getId());
			stmt.setString(2,item.getName());
			// getIsStatisticsItem() must be non-null; the flag is stored as 1 or 0. The null
			// numeric fields below are stored as 0.
			stmt.setInt(3,item.getIsStatisticsItem().booleanValue()?1:0);
			stmt.setInt(4, item.getSetupMode()==null?0:item.getSetupMode().intValue());
			stmt.setString(5, item.getVariableEnglishName());
			stmt.setString(6, item.getKeyWordValues());
			stmt.setString(7, item.getKeyWordValuesSql());
			stmt.setDouble(8, item.getNumberInterval()==null?0:item.getNumberInterval().doubleValue());
			stmt.setInt(9, item.getDateInterval()==null?0:item.getDateInterval().intValue());
			stmt.setInt(10, item.getDayCount()==null?0:item.getDayCount().intValue());
			stmt.setString(11, item.getDimensionId());
			stmt.setTimestamp(12, new Timestamp(item.getCreatedDate().getTime()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to create new dimension item ", e);
			throw new MFFoundationException("Unable to create new dimension item ");
		} finally {
			try {
				if (stmt != null)
				    stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    @Override
    public void updateDimensionItem(DimensionItem item, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("update dimension item ");
        }
        PreparedStatement stmt = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			// Every column except ID is overwritten, CREATED_DATE included. The item must
			// therefore carry its stored creation date, or the row's date is replaced.
			sql.append(" UPDATE "+this.getSchema()+"WF_STATS_DIMENSION_ITEM SET NAME=?,IS_STATS_ITEM=?,SETUP_MODE=?,VARIABLE_ENGLISH_NAME=?,KEYWORD_VALUE=?,KEYWORD_VALUE_SQL=?, ");
			sql.append(" NUMBER_INTERVAL=?,DATE_INTERVAL=?,DAY_NUMBER=?,DIMENSION_ID=?,CREATED_DATE=? ");
			sql.append(" WHERE ID=? ");
			
			stmt = conn.prepareStatement(sql.toString());
			
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, item.getName());
			stmt.setInt(2,item.getIsStatisticsItem().booleanValue()?1:0);
			// getSetupMode() is unboxed directly here, so on update it must be non-null. Create
			// maps a null setup mode to 0 instead.
			stmt.setInt(3, item.getSetupMode());
			stmt.setString(4, item.getVariableEnglishName());
			stmt.setString(5, item.getKeyWordValues());
			stmt.setString(6, item.getKeyWordValuesSql());
			stmt.setDouble(7, item.getNumberInterval()==null?0:item.getNumberInterval().doubleValue());
			stmt.setInt(8, item.getDateInterval()==null?0:item.getDateInterval().intValue());
			stmt.setInt(9, item.getDayCount()==null?0:item.getDayCount().intValue());
			stmt.setString(10, item.getDimensionId());
			stmt.setTimestamp(11, new Timestamp(item.getCreatedDate().getTime()));
			stmt.setString(12, item.getId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update new dimension item ", e);
			throw new MFFoundationException("Unable to update new dimension item ");
		} finally {
			try {
				if (stmt != null)
				    stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    @Override
    public void deleteDimensionItem(List ids, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("delete dimension item by ids#"+(ids!=null?ids.toString():"null"));
        }     
        if(ids!=null&&ids.size()>0){
            PreparedStatement stmt = null;
    		
    		try {
    			// Sub items are removed before the item rows whose ID they reference through
    			// DIMENSION_ITEM_ID.
    			List subItemIds = getDimensionSubItemIdsOfItem(ids,conn);
    			if(subItemIds!=null&&subItemIds.size()>0){
    			    deleteDimensionSubItem(subItemIds,conn);
    			}
    			
    			StringBuffer sql = new StringBuffer();
    			// Same WHERE/OR construction as in deleteDimensionSubItem. The non-empty check at
    			// 451 keeps this from becoming an unfiltered delete.
    			sql.append(" DELETE FROM "+this.getSchema()+"WF_STATS_DIMENSION_ITEM");
    			int size = ids.size();
    			for(int i=0;i<size;i++){
    			    if(i==0){
    			        sql.append(" WHERE ID=? ");
    			    }else{
    			        sql.append(" OR ID=? ");
    			    }
    			}
    			
    			if(log.isDebugEnabled()){
                    log.debug(sql.toString());
                }
    			stmt = conn.prepareStatement(sql.toString());
    			int j=0;
    			for(Iterator it = ids.iterator();it.hasNext();){
    			    j++;
    			    stmt.setString(j,it.next().toString());
    			}
    			
    			stmt.executeUpdate();
    		} catch (SQLException e) {
    			log.fatal("Unable to delete dimension item by ids#"+(ids!=null?ids.toString():"null"),e);
    			throw new MFFoundationException("Unable to delete dimension item by ids#"+(ids!=null?ids.toString():"null"));
    		} finally {
    			try {
    				if (stmt != null)
    				    stmt.close();				
    			} catch (Exception e) {
    			}
    		}
        }
    }

    @Override
    public Dimension getDimensionById(String id, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("get dimenstion by id#"+id);
        }
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, NAME, IS_RESTRAIN_CONDITION, DIAGRAM_ID, CREATED_DATE FROM "+this.getSchema()+"WF_STATS_DIMENSION ");
			sql.append(" WHERE ID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, id);
			
			rs = stmt.executeQuery();
			
			Dimension dimension = null;
			// Returns null when no row has this id. The items of the dimension are loaded with a
			// further query on the same connection.
			while (rs.next()) {
			    dimension = new Dimension();
			    String dimensionId = rs.getString(1);
			    String name = rs.getString(2);
			    int isRestrain = rs.getInt(3);
			    String diagramId = rs.getString(4);
			    Timestamp createdDate = rs.getTimestamp(5);
			    
			    
			    dimension.setId(id);
			    dimension.setName(name);
			    dimension.setIsRestrainCondition(isRestrain==1);
			    
				List items = getDimensionItemsOfDimension(dimensionId,conn);
				LinkedHashSet itemsSet = new LinkedHashSet();
				itemsSet.addAll(items);
				dimension.setItems(itemsSet);
				
				dimension.setDiagramId(diagramId);
				dimension.setCreatedDate(new Date(createdDate.getTime()));
			}
			return dimension;
		} catch (SQLException e) {
			log.fatal("Unable to get dimenstion by id#"+id,e);
			throw new MFFoundationException("Unable to get dimenstion by id#"+id);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();				
			} catch (Exception e) {
			}
		}
    }

}
