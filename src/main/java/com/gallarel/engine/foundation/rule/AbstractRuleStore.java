/*
 * Stores and reads rules over JDBC in two tables: WF_TMPL_RULE holds the rules, and
 * WF_TMPL_RULE_ITEM holds the ordered items of each rule. It also offers a read-only lookup of
 * process data fields. Every public method takes a Connection from the caller, qualifies table
 * names with getSchema, and never commits, rolls back or closes that connection, so the caller
 * owns transaction boundaries. Columns are read by position into Rule, RuleItem or DataField
 * objects, and any SQLException is logged and rethrown as RuleException. Items are ordered by
 * M_INDEX, which createRuleItem, moveUpRuleItem and moveDownRuleItem assign and swap so that item
 * positions stay consistent within a rule.
 */
package com.gallarel.engine.foundation.rule;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.DataField;
import com.gallarel.engine.foundation.domain.Rule;
import com.gallarel.engine.foundation.domain.RuleItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds all the store logic; subclasses can override the protected getSchema to change how table
 * names are qualified.
 */
public abstract class AbstractRuleStore implements IRuleStore {
    /**
     * Logs under the fixed category MatrixLogic rather than this class's name; debug messages are
     * only built when debug is enabled, and fatal messages are written on every SQL failure.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");
    /**
     * Reads the configured schema on each call, so a change in MFSystemProperties applies to the
     * next statement built. A schema SALES yields the prefix "SALES.", giving names like
     * SALES.WF_TMPL_RULE; a null, empty or blank schema yields an empty prefix and unqualified
     * names.
     */
    protected String getSchema(){
        String schema=MFSystemProperties.getInstance().getSchema();
        if(schema!=null&&schema.trim().length()>0){
            return schema+".";
        }else{
            return "";
        }
    }

    /**
     * Returns one page of rules plus the total number of rules matching the filter. Paging is done
     * in Java by reading rows from the start of the result set and skipping them, not in SQL, so
     * the cost of a page grows with start.
     */
    public Page queryRules(String filter, String sortFilter, int start,
                           int count,Connection conn)
            throws RuleException{
        if(log.isDebugEnabled()){
            log.debug("Query rules. "
                    +"filter is:"+filter+" ,sortFilter is: "+sortFilter
                    +" ,start is:"+start+" ,count is:"+count);
        }

        // Only a negative start is rejected; count must be at least one.
        if(start<0){
            throw new RuleException("start number must not < 0");
        }
        if(count<=0){
            throw new RuleException("count number must not <= 0");
        }

        Page page=null;
        // Collects only the rows of the requested page; it stays empty when start lies past the
        // last row, while the total below is still computed.
        List rules=new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs=null;
        PreparedStatement stmtSize = null;
        ResultSet rsSize = null;
        try{
            // The WHERE clause is kept in its own buffer so the COUNT query below can reuse it
            // without the sort clause.
            StringBuffer infoSQL = new StringBuffer();
            StringBuffer whereFilter = new StringBuffer();

            // M_VALUE is not selected, so rules from either queryRules form carry no value;
            // getRuleById and getRulesByPDIDAndRuleType load it.
            infoSQL.append(" SELECT M_ID,M_NAME,M_DESC,M_PROCESS_ID,M_TYPE FROM "+
                            getSchema()+"WF_TMPL_RULE "
                    );
            // filter is placed after a " WHERE " added here, so it must not contain the keyword
            // itself; a null or blank filter leaves both queries running over the whole table.
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(" WHERE ");
                whereFilter.append(filter);
            }
            infoSQL.append(whereFilter);
            // sortFilter is appended directly after the WHERE clause with no keyword added, so it
            // has to carry its own ORDER BY.
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                infoSQL.append(sortFilter);
            }

            stmt=conn.prepareStatement(infoSQL.toString());
            rs=stmt.executeQuery();

            // index is the 1-based number of the row just read. Rows numbered below start are
            // skipped and rows up to start+count-1 are kept, so start acts as a 1-based row
            // number: start=3, count=2 keeps rows 3 and 4 and breaks on row 5, and start=1 gives
            // the first count rows.
            int index=0;
            int i;
            String ruleId;
            String ruleName;
            String ruleDesc;
            String processId;
            int type;
            Rule rule;
            while(rs.next()){
                index++;
                if(index<start){
                    continue;
                }
                if(index<count+start){
                    rule=new Rule();
                    // i is pre-incremented before each read, so columns 1 to 5 are taken in SELECT
                    // order; changing the SELECT list means keeping these reads in step.
                    i=0;
                    ruleId=rs.getString(++i);
                    ruleName=rs.getString(++i);
                    ruleDesc=rs.getString(++i);
                    processId=rs.getString(++i);
                    type=rs.getInt(++i);

                    rule.setId(ruleId);
                    rule.setName(ruleName);
                    rule.setDesc(ruleDesc);
                    rule.setProcessId(processId);
                    rule.setType(type);

                    rules.add(rule);
                }else{
                    // Stops reading as soon as the page is full, leaving the remaining rows
                    // unread.
                    break;
                }
            }

            // The total counts every row that matches the filter, regardless of start and count,
            // so the page can report how many rules exist overall.
            StringBuffer sqlSize=new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) FROM "+getSchema()+"WF_TMPL_RULE ");
            sqlSize.append(whereFilter.toString());

            stmtSize=conn.prepareStatement(sqlSize.toString());
            rsSize=stmtSize.executeQuery();

            // A COUNT(*) query returns exactly one row, so next() is called once without testing
            // its result.
            rsSize.next();
            int totalSize=rsSize.getInt(1);

            // The page receives the requested start and count, not the number of rows collected;
            // on the last page rules can hold fewer than count entries.
            page=new BasicPage(rules,start,count,totalSize);

        }catch(SQLException e){
            // Each SQL failure is printed, logged as fatal with the query arguments and rethrown
            // as RuleException; the SQLException itself shows up only in the log and the printed
            // stack trace.
            e.printStackTrace();
            log.fatal("Unable to Query rules. "
                    +"filter is:"+filter+" ,sortFilter is: "+sortFilter
                    +" ,start is:"+start+" ,count is:"+count
                    ,e);
            throw new RuleException("Unable to Query rules. "
                    +"filter is:"+filter+" ,sortFilter is: "+sortFilter
                    +" ,start is:"+start+" ,count is:"+count);
        }finally{
            // A failure while closing is also turned into RuleException; because it is thrown from
            // finally, it replaces any RuleException already thrown by the catch block.
            try{
                if(rs!=null){
                    rs.close();
                }
                if(stmt!=null){
                    stmt.close();
                }

                if(rsSize!=null){
                    rsSize.close();
                }
                if(stmtSize!=null){
                    stmtSize.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
        return page;
    }

    /**
     * Runs the same query as the paged form but returns every matching row and issues no count
     * query. filter and sortFilter follow the same rules: filter without WHERE, sortFilter with
     * its own ORDER BY. An empty list, not null, is returned when nothing matches.
     */
    public List queryRules(String filter, String sortFilter,Connection conn)
            throws RuleException{
        if(log.isDebugEnabled()){
            log.debug("Query rules. "
                    +"filter is:"+filter+" ,sortFilter is: "+sortFilter);
        }

        List rules=new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs=null;
        PreparedStatement stmtSize = null;
        ResultSet rsSize = null;
        try{
            StringBuffer infoSQL = new StringBuffer();
            StringBuffer whereFilter = new StringBuffer();

            infoSQL.append(" SELECT M_ID,M_NAME,M_DESC,M_PROCESS_ID,M_TYPE FROM "+
                            getSchema()+"WF_TMPL_RULE "
            );
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(" WHERE ");
                whereFilter.append(filter);
            }
            infoSQL.append(whereFilter);
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                infoSQL.append(sortFilter);
            }

            stmt=conn.prepareStatement(infoSQL.toString());
            rs=stmt.executeQuery();

            int i;
            String ruleId;
            String ruleName;
            String ruleDesc;
            String processId;
            int type;
            Rule rule;
            // Each row becomes a new Rule with columns read 1 to 5 in SELECT order.
            while(rs.next()){
                rule=new Rule();
                i=0;
                ruleId=rs.getString(++i);
                ruleName=rs.getString(++i);
                ruleDesc=rs.getString(++i);
                processId=rs.getString(++i);
                type=rs.getInt(++i);

                rule.setId(ruleId);
                rule.setName(ruleName);
                rule.setDesc(ruleDesc);
                rule.setProcessId(processId);
                rule.setType(type);

                rules.add(rule);
            }

        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to Query rules. "
                    +"filter is:"+filter+" ,sortFilter is: "+sortFilter
                    ,e);
            throw new RuleException("Unable to Query rules. "
                    +"filter is:"+filter+" ,sortFilter is: "+sortFilter);
        }finally{
            try{
                if(rs!=null){
                    rs.close();
                }
                if(stmt!=null){
                    stmt.close();
                }

                if(rsSize!=null){
                    rsSize.close();
                }
                if(stmtSize!=null){
                    stmtSize.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
        return rules;
    }

    /**
     * Inserts one rule row with all six columns, including M_VALUE. The id is bound exactly as the
     * Rule holds it, so the caller must set it. A null rule is ignored without error. This method
     * does not check for a duplicate name; isExistRule answers that question.
     */
    public void createRule(Rule rule,Connection conn) throws RuleException{
        if(rule==null){
            return;
        }
        if(log.isDebugEnabled()){
            log.debug("Create rule of process . rule's id: "+rule.getId()
            +" , rule's name: "+rule.getName());
        }

        PreparedStatement stmt=null;

        try{
            StringBuffer sql=new StringBuffer();
            sql.append(" INSERT INTO "+getSchema()+"WF_TMPL_RULE"+
                    "(M_ID,M_NAME,M_DESC,M_PROCESS_ID,M_TYPE,M_VALUE) "+
                    "VALUES(?,?,?,?,?,?) "
            );
            stmt=conn.prepareStatement(sql.toString());
            stmt.setString(1,rule.getId());
            stmt.setString(2,rule.getName());
            // M_TYPE is written as an integer, matching getInt in every read of this column.
            stmt.setString(3,rule.getDesc());
            stmt.setString(4,rule.getProcessId());
            stmt.setInt(5,rule.getType());
            stmt.setString(6,rule.getValue());
            
            stmt.executeUpdate();
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to Create rule of process . rule's id: "+rule.getId()
            +" , rule's name: "+rule.getName()
                    ,e);
            throw new RuleException("Unable to Create rule of process . rule's id: "+rule.getId()
            +" , rule's name: "+rule.getName());
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
    }

    /**
     * Returns null only for a null or blank id. When no row matches, a new Rule with no fields set
     * is returned instead of null, so a caller has to inspect a field such as getId() to detect a
     * missing rule. If several rows matched, the loop would leave the last row's values.
     */
    public Rule getRuleById(String ruleId,Connection conn) throws RuleException{
        if(ruleId==null||ruleId.trim().length()==0){
            return null;
        }
        if(log.isDebugEnabled()){
            log.debug("Get rule by rule id. rule's id: "+ruleId);
        }

        Rule rule=new Rule();

        PreparedStatement stmt=null;

        try{
            StringBuffer sql=new StringBuffer();

            sql.append(" SELECT M_ID,M_NAME,M_DESC,M_PROCESS_ID,M_TYPE,M_VALUE FROM "+
                    getSchema()+"WF_TMPL_RULE "+
                    "WHERE M_ID=? "
            );

            stmt=conn.prepareStatement(sql.toString());
            stmt.setString(1,ruleId);
            ResultSet rs=stmt.executeQuery();

            while(rs.next()){

                rule.setId(rs.getString(1));
                rule.setName(rs.getString(2));
                rule.setDesc(rs.getString(3));
                rule.setProcessId(rs.getString(4));
                rule.setType(rs.getInt(5));
                rule.setValue(rs.getString(6));

            }
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to Get rule by rule id . rule's id: "+ruleId
                    ,e);
            throw new RuleException("Unable to Get rule by rule id . rule's id: "+ruleId);
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
        return rule;
    }

    /**
     * Finds the rule called name that belongs to the same process as the rule releRuleId. Like
     * getRuleById, it returns an empty Rule when nothing matches and null only for a blank
     * releRuleId; name itself is not checked before the query.
     */
    public Rule getRuleByReleIdAndName(String releRuleId, String name, Connection conn) throws RuleException{
        if(releRuleId==null||releRuleId.trim().length()==0){
            return null;
        }
        if(log.isDebugEnabled()){
            log.debug("Get rule by rele rule id and name. rule's id: "+releRuleId
            +", rule's name:"+name);
        }

        Rule rule=new Rule();

        PreparedStatement stmt=null;

        try{
            StringBuffer sql=new StringBuffer();

            // The SQL resolves from the inside out: the innermost subquery gets the process of
            // releRuleId, the middle one gets the id of the rule called name in that process, and
            // the outer query loads that rule's columns.
            sql.append(" SELECT M_ID,M_NAME,M_DESC,M_PROCESS_ID,M_TYPE,M_VALUE FROM "+
                    getSchema()+"WF_TMPL_RULE "+
                    "WHERE M_ID= "
            );

            // The middle subquery is compared with =, so it must yield at most one id; two rules
            // with the same name in one process make the database reject the query, and that
            // surfaces as RuleException.
            sql.append(" (SELECT M_ID FROM "+getSchema()+"WF_TMPL_RULE ");
            sql.append("WHERE M_NAME=? AND M_PROCESS_ID= ");

            sql.append(" (SELECT M_PROCESS_ID FROM "+getSchema()+"WF_TMPL_RULE ");
            sql.append("WHERE M_ID=? )) ");

            stmt=conn.prepareStatement(sql.toString());
            // Values are bound in the order the placeholders appear in the text, so the name comes
            // first and the innermost rule id second.
            stmt.setString(1,name);
            stmt.setString(2,releRuleId);
            ResultSet rs=stmt.executeQuery();

            while(rs.next()){

                rule.setId(rs.getString(1));
                rule.setName(rs.getString(2));
                rule.setDesc(rs.getString(3));
                rule.setProcessId(rs.getString(4));
                rule.setType(rs.getInt(5));
                rule.setValue(rs.getString(6));

            }
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to Get by rele rule id and name. rule's id: "+releRuleId
                    +", rule's name:"+name
                    ,e);
            throw new RuleException("Unable to Get by rele rule id and name. rule's id: "
                    +releRuleId
                    +", rule's name:"+name);
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
        return rule;
    }

    /**
     * Overwrites every column except M_ID on the row whose id is rule.getId(), so each column
     * takes whatever the Rule's getters return. If no row has that id, nothing changes and no
     * error is raised. A null rule is ignored.
     */
    public void updateRule(Rule rule,Connection conn) throws RuleException{
        if(rule==null){
            return;
        }
        if(log.isDebugEnabled()){
            log.debug("Update rule of process . rule's id: "+rule.getId()
            +" , rule's name: "+rule.getName());
        }

        PreparedStatement stmt=null;

        try{
            StringBuffer sql=new StringBuffer();

            sql.append(" UPDATE "+getSchema()+"WF_TMPL_RULE"+
                    " SET M_NAME=?,M_DESC=?,M_PROCESS_ID=?,M_TYPE=?,M_VALUE=? "+
                    "WHERE M_ID=? "
            );

            stmt=conn.prepareStatement(sql.toString());
            stmt.setString(1,rule.getName());
            stmt.setString(2,rule.getDesc());
            stmt.setString(3,rule.getProcessId());
            stmt.setInt(4,rule.getType());
            stmt.setString(5,rule.getValue());

            // The id binds to the last placeholder because it sits in the WHERE clause after the
            // five SET values.
            stmt.setString(6,rule.getId());
           
            stmt.executeUpdate();
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to Update rule of process . rule's id: "+rule.getId()
            +" , rule's name: "+rule.getName()
                    ,e);
            throw new RuleException("Unable to Update rule of process . rule's id: "
            +rule.getId()
            +" , rule's name: "+rule.getName());
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
    }

    /**
     * Deletes the listed rules together with all their items; a null or empty list does nothing.
     * Each element is bound through toString(), so the list can hold any objects whose string form
     * is a rule id.
     */
    public void deleteRule(List ruleIds,Connection conn) throws RuleException{
        if(ruleIds==null||ruleIds.size()==0){
            return;
        }
        if(log.isDebugEnabled()){
            log.debug("Delete rules of process . rule's ids: "+ruleIds.toString());
        }

        PreparedStatement stmt=null;

        try{
            // Items are removed first so that no WF_TMPL_RULE_ITEM row refers to a deleted rule.
            // The two deletes are separate statements on the caller's connection, so whether they
            // succeed or fail together depends on the caller's transaction.
            this.deleteRuleItemOfRule(ruleIds,conn);

            StringBuffer sql=new StringBuffer();
            sql.append(" DELETE FROM "+getSchema()+"WF_TMPL_RULE ");

            int j;
            int k=ruleIds.size();
            Iterator it;
            // Adds one placeholder per id; for three ids the clause reads WHERE M_ID=? OR M_ID=?
            // OR M_ID=?. The placeholder count matches the values bound below because both come
            // from the same list.
            for(int i=0;i<k;i++){
                if(i==0){
                    sql.append(" WHERE M_ID=? ");
                }else{
                    sql.append(" OR M_ID=? ");
                }
            }

            stmt=conn.prepareStatement(sql.toString());
            j=0;
            it=ruleIds.iterator();
            // j starts at 0 and is pre-incremented, so the first id binds to placeholder 1 in the
            // list's iteration order.
            while(it.hasNext()){
                stmt.setString(++j,it.next().toString());
            }
            // Ids that match no rule are simply not found; no error is raised for them.
            stmt.executeUpdate();
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to Delete rules of process . rule's ids: "+ruleIds.toString()
                    ,e);
            throw new RuleException("Unable to Delete rules of process . rule's ids: "
            +ruleIds.toString());
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
    }

    /**
     * Removes every item belonging to any of the given rules, using the same
     * one-placeholder-per-id clause as deleteRule but on M_RULE_ID. A RuleException thrown here
     * passes straight out of deleteRule before the rule rows are touched, because deleteRule
     * catches only SQLException.
     */
    private void deleteRuleItemOfRule(List ruleIds,Connection conn) throws RuleException{
        if(ruleIds==null||ruleIds.size()==0){
            return;
        }
        if(log.isDebugEnabled()){
            log.debug("Delete rule item of rule . rule's ids: "+ruleIds.toString());
        }

        PreparedStatement stmt=null;

        try{
            StringBuffer sql=new StringBuffer();
            sql.append(" DELETE FROM "+getSchema()+"WF_TMPL_RULE_ITEM ");

            int j;
            int k=ruleIds.size();
            Iterator it;
            for(int i=0;i<k;i++){
                if(i==0){
                    sql.append(" WHERE M_RULE_ID=? ");
                }else{
                    sql.append(" OR M_RULE_ID=? ");
                }
            }

            stmt=conn.prepareStatement(sql.toString());
            j=0;
            it=ruleIds.iterator();
            while(it.hasNext()){
                stmt.setString(++j,it.next().toString());
            }
            stmt.executeUpdate();
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to Delete rule item of rule . rule's ids: "+ruleIds.toString()
                    ,e);
            throw new RuleException("Unable to Delete rule item of rule . rule's ids: "
            +ruleIds.toString());
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
    }

    /**
     * Reports whether a rule named ruleName already exists in process processDID. When ruleId is
     * given, that rule is excluded, so an update that keeps its own name is not counted as a
     * clash; without ruleId every rule counts, which suits a check before a create. A null or
     * blank name returns false without querying.
     */
    public boolean isExistRule(String ruleName, String processDID, String ruleId,Connection conn)
            throws RuleException{
        if(ruleName==null||ruleName.trim().length()==0){
            return false;
        }
        if(log.isDebugEnabled()){
            log.debug("Count rule . rule's name: "+ruleName+
            " rule's processId: "+processDID+" rule's id: "+ruleId);
        }

        PreparedStatement stmt=null;

        try{
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT COUNT(*) FROM "+getSchema()+"WF_TMPL_RULE ");
            sql.append("WHERE M_NAME=? ");
            sql.append("AND M_PROCESS_ID=? ");

            // This condition and the one before binding parameter 3 must stay identical, or the
            // number of placeholders and bound values disagree.
            if(ruleId!=null&&ruleId.trim().length()>0){
                sql.append(" AND M_ID!=? ");
            }

            stmt=conn.prepareStatement(sql.toString());
            stmt.setString(1,ruleName);
            stmt.setString(2,processDID);
            if(ruleId!=null&&ruleId.trim().length()>0){
                stmt.setString(3,ruleId);
            }

            ResultSet rs=stmt.executeQuery();

            int i=0;
            while(rs.next()){
                i=rs.getInt(1);
            }
            // Returning inside try still runs the finally block, so the statement is closed on the
            // true path as well.
            if(i>0){
                return true;
            }
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to Count rule . rule's name: "+ruleName+
            " rule's processId: "+processDID+" rule's id: "+ruleId
                    ,e);
            throw new RuleException("Unable to Count rule . rule's name: "+ruleName+
                    " rule's processId: "+processDID+" rule's id: "+ruleId);
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
        return false;
    }

    /**
     * Loads the items of one rule in ascending M_INDEX order, the order the move methods work on.
     * Returns null for a null or blank id and an empty list when the rule has no items.
     */
    public List getRuleItemsByRuleId(String ruleId,Connection conn) throws RuleException{
        if(ruleId==null||ruleId.trim().length()==0){
            return null;
        }
        List ruleItems=new ArrayList();

        if(log.isDebugEnabled()){
            log.debug("Get rule items by rule's id: "+ruleId);
        }

        PreparedStatement stmt=null;

        try{
            StringBuffer sql=new StringBuffer();
            sql.append(" SELECT M_ITEM_ID,M_LOGIC_TYPE,M_CONDITION,M_RESULT,M_INDEX FROM "+
                    getSchema()+"WF_TMPL_RULE_ITEM ");
            sql.append("WHERE M_RULE_ID=? ");
            sql.append("ORDER BY M_INDEX ASC");

            stmt=conn.prepareStatement(sql.toString());
            stmt.setString(1,ruleId);
            ResultSet rs=stmt.executeQuery();

            RuleItem ruleItem;
            int i;
            while(rs.next()){
                i=0;
                ruleItem=new RuleItem();

                ruleItem.setItemId(rs.getString(++i));
                ruleItem.setLogicType(rs.getInt(++i));
                ruleItem.setCondition(rs.getString(++i));
                // M_RESULT is stored as an integer; only 1 becomes true, and any other value,
                // including 0, becomes false. createRuleItem and updateRuleItem write 1 or 0.
                ruleItem.setResult(rs.getInt(++i)==1);
                ruleItem.setIndex(rs.getInt(++i));

                // M_RULE_ID is not selected; the argument is used instead, and it equals the
                // stored value because it is the WHERE key.
                ruleItem.setRuleId(ruleId);

                ruleItems.add(ruleItem);
            }
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to Get rule items by rule's id: "+ruleId
                    ,e);
            throw new RuleException("Unable to Get rule items by rule's id: "+ruleId);
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
        return ruleItems;
    }

    /**
     * Appends an item to the rule given by ruleItem.getRuleId(). Its M_INDEX is derived from the
     * rule's current last item, and ruleItem.getIndex() is not used. The item id is inserted
     * exactly as ruleItem holds it, and a null item is ignored.
     */
    public void createRuleItem(RuleItem ruleItem,Connection conn)
            throws RuleException{
        if(ruleItem==null){
            return;
        }
        if(log.isDebugEnabled()){
            log.debug("Create new RuleItem ruleItem's itemId: #"
                    +ruleItem.getRuleId());
        }

        PreparedStatement stmt=null;
        ResultSet rs=null;
        try{
            // Reads the item or items with the highest M_INDEX in the rule. If several share that
            // index, the loop keeps the last row read. With no items, index stays 0 and
            // maxItemType stays -1, so the new item gets index 1.
            stmt=conn.prepareStatement(" SELECT M_INDEX,M_ITEM_ID,M_LOGIC_TYPE FROM "+
                    getSchema()+"WF_TMPL_RULE_ITEM "+
                    "WHERE M_RULE_ID=? "+
                    "AND M_INDEX=(SELECT MAX(M_INDEX) FROM "+getSchema()+"WF_TMPL_RULE_ITEM "+
                    "WHERE M_RULE_ID=? )");

            stmt.setString(1,ruleItem.getRuleId());
            stmt.setString(2,ruleItem.getRuleId());

            int index=0;
            int maxItemType=-1;
            String maxItemId=null;
            rs=stmt.executeQuery();
            while(rs.next()){
                index=rs.getInt(1);
                maxItemId=rs.getString(2);
                maxItemType=rs.getInt(3);
            }
            // The query statement is closed here before stmt is reassigned, because finally only
            // closes whatever statement stmt refers to last.
            stmt.close();

            StringBuffer sql=new StringBuffer();
            sql.append(" INSERT INTO "+getSchema()+"WF_TMPL_RULE_ITEM");
            sql.append("(M_ITEM_ID,M_LOGIC_TYPE,M_CONDITION,M_RESULT,M_INDEX,M_RULE_ID) ");
            sql.append(" VALUES(?,?,?,?,?,?)");

            stmt=conn.prepareStatement(sql.toString());
            int i=0;
            stmt.setString(++i,ruleItem.getItemId());
            stmt.setInt(++i,ruleItem.getLogicType());
            stmt.setString(++i,ruleItem.getCondition());
            stmt.setInt(++i,ruleItem.isResult()?1:0);
            // When the current last item has logic type 3, the new item takes that item's index
            // and the old last item is moved one place later, so the type-3 item stays last.
            // Example: with items at 1 and 2, the one at 2 of type 3, the new item is inserted at
            // 2 and the type-3 item is updated to 3. In any other case, items at 1 and 2 give the
            // new item index 3.
            if(maxItemType==3){
                stmt.setInt(++i,index);
            }else{
                stmt.setInt(++i,index+1);
            }
            stmt.setString(++i,ruleItem.getRuleId());

            stmt.executeUpdate();

            // The update selects the old last item by its id, so the new row, which now shares its
            // index, is left alone. The insert runs first; if the update then failed, both items
            // would keep the same index unless the caller rolls back.
            if(maxItemType==3&&maxItemId!=null&&maxItemId.trim().length()>0){
                stmt.close();
                StringBuffer updateSql=new StringBuffer();
                updateSql.append(" UPDATE "+getSchema()+"WF_TMPL_RULE_ITEM");
                updateSql.append(" SET M_INDEX=? WHERE M_ITEM_ID=? ");

                stmt=conn.prepareStatement(updateSql.toString());
                stmt.setInt(1,index+1);
                stmt.setString(2,maxItemId);

                stmt.executeUpdate();
            }
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to create new RuleItem ruleItem's itemId #"
                    +ruleItem.getItemId()
                    ,e);
            throw new RuleException("Unable to create new RuleItem ruleItem's itemId #"
            +ruleItem.getItemId());
        }finally{
            try{
                if(rs!=null){
                    rs.close();
                }
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
    }

    /**
     * Writes every item field, including M_INDEX and M_RULE_ID, onto the row with
     * ruleItem.getItemId(), so it can also change an item's position or rule. It does not renumber
     * other items, so two items can end up with the same index. A null item is ignored.
     */
    public void updateRuleItem(RuleItem ruleItem,Connection conn)
            throws RuleException{
        if(ruleItem==null){
            return;
        }
        if(log.isDebugEnabled()){
            log.debug("Update RuleItem ruleItem's itemId: #"
                    +ruleItem.getRuleId());
        }

        PreparedStatement stmt=null;
        ResultSet rs=null;
        try{
            StringBuffer sql=new StringBuffer();
            sql.append(" UPDATE "+getSchema()+"WF_TMPL_RULE_ITEM");
            sql.append(" SET M_LOGIC_TYPE=?,M_CONDITION=?,M_RESULT=?,M_INDEX=?,M_RULE_ID=? ");
            sql.append(" WHERE M_ITEM_ID=? ");

            stmt=conn.prepareStatement(sql.toString());
            stmt.setInt(1,ruleItem.getLogicType());
            stmt.setString(2,ruleItem.getCondition());
            // The boolean result is stored as 1 or 0, matching the ==1 test in
            // getRuleItemsByRuleId.
            stmt.setInt(3,ruleItem.isResult()?1:0);
            stmt.setInt(4,ruleItem.getIndex());
            stmt.setString(5,ruleItem.getRuleId());
            stmt.setString(6,ruleItem.getItemId());

            stmt.executeUpdate();
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to update RuleItem ruleItem's itemId #"
                    +ruleItem.getItemId()
                    ,e);
            throw new RuleException("Unable to update RuleItem ruleItem's itemId #"
                    +ruleItem.getItemId());
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
    }

    /**
     * Deletes one item by its id; a null or blank id does nothing. The remaining items keep their
     * indexes, so a gap can appear, for example 1 and 3 after deleting 2. The move methods look
     * for the nearest lower or higher index rather than index plus or minus one, and
     * createRuleItem uses the maximum, so they keep working across gaps.
     */
    public void deleteRuleItem(String ruleItemId,Connection conn)
            throws RuleException{
        if(ruleItemId==null||ruleItemId.trim().length()==0){
            return;
        }
        if(log.isDebugEnabled()){
            log.debug("Delete RuleItem ruleItem's itemId: #"
                    +ruleItemId);
        }

        PreparedStatement stmt=null;
        try{
            StringBuffer sql=new StringBuffer();
            sql.append(" DELETE FROM "+getSchema()+"WF_TMPL_RULE_ITEM ");
            sql.append(" WHERE M_ITEM_ID=? ");

            stmt=conn.prepareStatement(sql.toString());
            stmt.setString(1,ruleItemId);

            stmt.executeUpdate();
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable to delete RuleItem ruleItem's itemId #"
                    +ruleItemId
                    ,e);
            throw new RuleException("Unable to delete RuleItem ruleItem's itemId #"
            +ruleItemId);
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
    }

    /**
     * Swaps the given item with the item just before it in the same rule. Both M_INDEX and
     * M_LOGIC_TYPE are exchanged, so the logic type stays with the position while the items
     * themselves trade places. Example: A at index 2 with type 1 and B at index 5 with type 3,
     * nothing between: moving B up gives B index 2 and type 1, and A index 5 and type 3.
     */
    public void moveUpRuleItem(String ruleItemId,Connection conn)
            throws RuleException{
        if(log.isDebugEnabled()){
            log.debug("MoveUp the ruleItem. ruleItemId: "+ruleItemId);
        }

        PreparedStatement stmt=null;
        PreparedStatement stmt2=null;
        PreparedStatement stmt3=null;
        PreparedStatement stmt4=null;

        ResultSet rs=null;
        ResultSet rs2=null;
        try{
            StringBuffer sql1=new StringBuffer();
            sql1.append(" SELECT M_INDEX,M_RULE_ID,M_LOGIC_TYPE FROM "+
                    getSchema()+"WF_TMPL_RULE_ITEM ");
            sql1.append("WHERE M_ITEM_ID=? ");

            stmt=conn.prepareStatement(sql1.toString());
            stmt.setString(1,ruleItemId);

            rs=stmt.executeQuery();

            // index, ruleId and type hold the moved item's current values; if several rows came
            // back, the loop would keep the last one.
            int index=0;
            String ruleId=null;
            int type=0;
            while(rs.next()){
                index=rs.getInt(1);
                ruleId=rs.getString(2);
                type=rs.getInt(3);
            }

            // The neighbour is the item with the largest index below the current one, found with
            // MAX over M_INDEX<?, so gaps in the numbering are skipped. The rule id is bound twice
            // because it appears in both the outer query and the subquery.
            StringBuffer sql2=new StringBuffer();
            sql2.append(" SELECT M_ITEM_ID,M_INDEX,M_LOGIC_TYPE FROM "
                    +getSchema()+"WF_TMPL_RULE_ITEM ");
            sql2.append(" WHERE M_RULE_ID=? AND M_INDEX="
                    +"(SELECT MAX(M_INDEX) FROM "+getSchema()+"WF_TMPL_RULE_ITEM ");
            sql2.append("WHERE M_RULE_ID=?  AND M_INDEX<? ) ");

            stmt2=conn.prepareStatement(sql2.toString());
            stmt2.setString(1,ruleId);
            stmt2.setString(2,ruleId);
            stmt2.setInt(3,index);

            rs2=stmt2.executeQuery();

            String ruleItemId2=null;
            int index2=0;
            int type2=0;
            while(rs2.next()){
                ruleItemId2=rs2.getString(1);
                index2=rs2.getInt(2);
                type2=rs2.getInt(3);
            }

            // No neighbour means the item is already first. Returning inside try still runs
            // finally, which closes the statements and result sets opened so far.
            if(ruleItemId2==null){
                return;
            }else{
                StringBuffer sql=new StringBuffer();
                sql.append(" UPDATE "+getSchema()+"WF_TMPL_RULE_ITEM");
                sql.append(" SET M_INDEX=?,M_LOGIC_TYPE=? WHERE M_ITEM_ID=?");

                // Both updates use values read before either of them ran, so their order does not
                // change the result.
                stmt3=conn.prepareStatement(sql.toString());
                stmt3.setInt(1,index2);
                stmt3.setInt(2,type2);
                stmt3.setString(3,ruleItemId);
                stmt3.executeUpdate();

                stmt4=conn.prepareStatement(sql.toString());
                stmt4.setInt(1,index);
                stmt4.setInt(2,type);
                stmt4.setString(3,ruleItemId2);
                stmt4.executeUpdate();
            }
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable moveUp ruleItem. ruleItemId: "+ruleItemId
                    ,e);
            throw new RuleException("Unable moveUp ruleItem. ruleItemId#"
            +ruleItemId);
        }finally{
            try{
                if(rs2!=null){
                    rs2.close();
                }
                if(rs!=null){
                    rs.close();
                }

                if(stmt!=null){
                    stmt.close();
                }
                if(stmt2!=null){
                    stmt2.close();
                }
                if(stmt3!=null){
                    stmt3.close();
                }
                if(stmt4!=null){
                    stmt4.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
    }

    /**
     * Mirror of moveUpRuleItem: swaps the item with the next one in the same rule and exchanges
     * both index and logic type. When no later item exists, the item is already last and nothing
     * changes.
     */
    public void moveDownRuleItem(String ruleItemId,Connection conn)
            throws RuleException{
        if(log.isDebugEnabled()){
            log.debug("MoveDown the ruleItem. ruleItemId: "+ruleItemId);
        }

        PreparedStatement stmt=null;
        PreparedStatement stmt2=null;
        PreparedStatement stmt3=null;
        PreparedStatement stmt4=null;

        ResultSet rs=null;
        ResultSet rs2=null;
        try{
            StringBuffer sql1=new StringBuffer();
            sql1.append(" SELECT M_INDEX,M_RULE_ID,M_LOGIC_TYPE FROM "+
                    getSchema()+"WF_TMPL_RULE_ITEM ");
            sql1.append("WHERE M_ITEM_ID=? ");

            stmt=conn.prepareStatement(sql1.toString());
            stmt.setString(1,ruleItemId);

            rs=stmt.executeQuery();

            int index=0;
            String ruleId=null;
            int type=0;
            while(rs.next()){
                index=rs.getInt(1);
                ruleId=rs.getString(2);
                type=rs.getInt(3);
            }

            StringBuffer sql2=new StringBuffer();
            sql2.append(" SELECT M_ITEM_ID,M_INDEX,M_LOGIC_TYPE FROM "+
                    getSchema()+"WF_TMPL_RULE_ITEM ");
            // MIN over indexes greater than the current one picks the nearest later item even
            // across gaps; from index 2 with items at 2, 5 and 7 it picks the item at 5.
            sql2.append(" WHERE M_RULE_ID=? AND M_INDEX="
                    +"(SELECT MIN(M_INDEX) FROM "+getSchema()+"WF_TMPL_RULE_ITEM ");
            sql2.append("WHERE M_RULE_ID=?  AND M_INDEX>? ) ");

            stmt2=conn.prepareStatement(sql2.toString());
            stmt2.setString(1,ruleId);
            stmt2.setString(2,ruleId);
            stmt2.setInt(3,index);

            rs2=stmt2.executeQuery();

            String ruleItemId2=null;
            int index2=0;
            int type2=0;
            while(rs2.next()){
                ruleItemId2=rs2.getString(1);
                index2=rs2.getInt(2);
                type2=rs2.getInt(3);
            }

            if(ruleItemId2==null){
                return;
            }else{
                StringBuffer sql=new StringBuffer();
                sql.append(" UPDATE "+getSchema()+"WF_TMPL_RULE_ITEM");
                sql.append(" SET M_INDEX=?,M_LOGIC_TYPE=? WHERE M_ITEM_ID=?");

                stmt3=conn.prepareStatement(sql.toString());
                stmt3.setInt(1,index2);
                stmt3.setInt(2,type2);
                stmt3.setString(3,ruleItemId);
                stmt3.executeUpdate();

                stmt4=conn.prepareStatement(sql.toString());
                stmt4.setInt(1,index);
                stmt4.setInt(2,type);
                stmt4.setString(3,ruleItemId2);
                stmt4.executeUpdate();
            }
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable moveDown ruleItem. ruleItemId: "+ruleItemId
                    ,e);
            throw new RuleException("Unable moveDown ruleItem. ruleItemId#"
            +ruleItemId);
        }finally{
            try{
                if(rs2!=null){
                    rs2.close();
                }
                if(rs!=null){
                    rs.close();
                }

                if(stmt!=null){
                    stmt.close();
                }
                if(stmt2!=null){
                    stmt2.close();
                }
                if(stmt3!=null){
                    stmt3.close();
                }
                if(stmt4!=null){
                    stmt4.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
    }

    /**
     * Lists the data fields defined on every process template whose PROCESS_DID is pdid, sorted by
     * MEMBER_NAME. The IN subquery allows several templates for one pdid, and DISTINCT merges only
     * rows that agree on all four selected columns; a field that differs in any of them, such as
     * its description, appears once per variant. Returns null for a blank pdid and an empty list
     * when nothing matches.
     */
    public List getDataFieldsByPDID(String pdid,Connection conn)
            throws RuleException{
        if(pdid==null||pdid.trim().length()==0){
            return null;
        }
        if(log.isDebugEnabled()){
            log.debug("Get DataFields by processPDID pdid: #"
            +pdid);
        }

        PreparedStatement stmt=null;
        ResultSet rs=null;
        List dataFields=new ArrayList();
        try{
            StringBuffer sql=new StringBuffer();
            sql.append(" SELECT DISTINCT DF_DID,MEMBER_NAME,DESCRIPTION,BASIC_TYPE FROM "
                    +getSchema()+"WF_TMPL_DATA_FIELD ");
            sql.append("WHERE PROCESS_TID IN "+
                    " (SELECT PROCESS_TID FROM "+getSchema()+"WF_TMPL_PROCESS WHERE PROCESS_DID=?) ");
            sql.append("ORDER BY MEMBER_NAME ");

            stmt=conn.prepareStatement(sql.toString());
            stmt.setString(1,pdid);
            rs=stmt.executeQuery();

            String id;
            String name;
            String desc;
            int type;
            while(rs.next()){
                id=rs.getString(1);
                name=rs.getString(2);
                desc=rs.getString(3);
                type=rs.getInt(4);
                DataField dataField=new DataField(id,name,desc,type);

                dataFields.add(dataField);
            }
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable Get DataFields by processPDID pdid: #"
                    +pdid
                    ,e);
            throw new RuleException("Unable Get DataFields by processPDID pdid: #"
                    +pdid);
        }finally{
            try{
                if(rs!=null){
                    rs.close();
                }
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
        return dataFields;
    }

    /**
     * Loads full rules, including M_VALUE, whose M_PROCESS_ID equals pdid. The type filter applies
     * only when ruleType is Rule.EXPRESSION or Rule.GETVALUE; any other value returns every rule
     * of the process. Returns null for a null or blank pdid.
     */
    public List getRulesByPDIDAndRuleType(String pdid, int ruleType,Connection conn){
        if(pdid==null||pdid.trim().length()==0){
            return null;
        }
        if(log.isDebugEnabled()){
            log.debug("Get Rules by processPDID pdid: #"
                    +pdid+" and ruleType: #"+ruleType);
        }

        PreparedStatement stmt=null;
        ResultSet rs=null;
        List rules=new ArrayList();
        try{
            StringBuffer sql=new StringBuffer();
            sql.append(" SELECT M_ID,M_NAME,M_DESC,M_PROCESS_ID,M_TYPE,M_VALUE FROM "+
                    getSchema()+"WF_TMPL_RULE ");
            sql.append("WHERE M_PROCESS_ID=? ");
            // This check and the one before binding parameter 2 must stay identical so the number
            // of placeholders matches the bound values.
            if(ruleType==Rule.EXPRESSION||ruleType==Rule.GETVALUE){
                sql.append(" AND M_TYPE=? ");
            }

            stmt=conn.prepareStatement(sql.toString());
            stmt.setString(1,pdid);
            if(ruleType==Rule.EXPRESSION||ruleType==Rule.GETVALUE){
                stmt.setInt(2,ruleType);
            }
            
            rs=stmt.executeQuery();

            String ruleId;
            String ruleName;
            String ruleDesc;
            String processId;
            int type;
            String value;
            Rule rule;
            int i;
            while(rs.next()){
                // i is reset for every row so the six columns are read 1 to 6 in SELECT order.
                i=0;
                rule=new Rule();
                ruleId=rs.getString(++i);
                ruleName=rs.getString(++i);
                ruleDesc=rs.getString(++i);
                processId=rs.getString(++i);
                type=rs.getInt(++i);
                value=rs.getString(++i);

                rule.setId(ruleId);
                rule.setName(ruleName);
                rule.setDesc(ruleDesc);
                rule.setProcessId(processId);
                rule.setType(type);
                rule.setValue(value);
                
                rules.add(rule);
            }
        }catch(SQLException e){
            e.printStackTrace();
            log.fatal("Unable Get Rules by processPDID pdid: #"
                    +pdid+" and ruleType: #"+ruleType
                    ,e);
            throw new RuleException("Unable Get Rules by processPDID pdid: #"
                    +pdid+" and ruleType: #"+ruleType);
        }finally{
            try{
                if(rs!=null){
                    rs.close();
                }
                if(stmt!=null){
                    stmt.close();
                }
            }catch(Exception e){
                e.printStackTrace();
                throw new RuleException(e.getMessage());
            }
        }
        return rules;
    }
}
