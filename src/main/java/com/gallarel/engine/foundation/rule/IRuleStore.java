package com.gallarel.engine.foundation.rule;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.domain.Rule;
import com.gallarel.engine.foundation.domain.RuleItem;

import java.sql.Connection;
import java.util.List;

public interface IRuleStore {

	/***************************************************************************
	 * Query Rules.
	 * 
	 * @param filter
	 *            The filter sql string.
	 * @param sortFilter
	 *            The sortFilter sort string.
	 * @param start
	 *            start record number
	 * @param count
	 *            readed record count
	 * @throws RuleException
	 */
	public Page queryRules(String filter, String sortFilter, int start,
			int count,Connection con) throws RuleException;

	/***************************************************************************
	 * Query Rules.
	 * 
	 * @param filter
	 *            The filter sql string.
	 * @param sortFilter
	 *            The sortFilter sort string.
	 * @throws RuleException
	 */
	public List queryRules(String filter, String sortFilter,Connection con)
	throws RuleException;
	
	/**************************************************************************************
	 * Create a rule
	 * 
	 * @param rule
	 * @throws RuleException
	 */
	public void createRule(Rule rule,Connection con) throws RuleException;

	/**************************************************************************************
	 * Get rule by rule id.
	 * 
	 * @param ruleId
	 *            The id of Rule.
	 * @throws RuleException
	 */
	public Rule getRuleById(String ruleId,Connection con)
			throws RuleException;;

	/**************************************************************************************
	 * Update rule.
	 * 
	 * @param rule
	 * @throws RuleException
	 */
	public void updateRule(Rule rule,Connection con) throws RuleException;;

	/**************************************************************************************
	 * Delete Rules
	 * 
	 * @param ruleIds
	 *            the ids of the rules to delete
	 * @throws RuleException
	 */
	public void deleteRule(List ruleIds,Connection con) throws RuleException;;

	/***************************************************************************
	 * Whether the rule exists or not .
	 * 
	 * @param processId
	 *            rule releated process id
	 * @param name
	 *            rule name
	 * @param ruleId
	 *            rule id
	 * @throws RuleException
	 */
	public boolean isExistRule(String name, String processId,String ruleId,Connection con)
			throws RuleException;

	/***************************************************************************
	 * Get items by rule id
	 * 
	 * @param ruleId
	 *            rule id
	 * @throws RuleException
	 */
	public List getRuleItemsByRuleId(String ruleId,Connection con) throws RuleException;

	/***************************************************************************
	 * Create rule item
	 * 
	 * @param item
	 *            The rule item you want to create.
	 * @throws RuleException
	 */
	public void createRuleItem(RuleItem item,Connection con) throws RuleException;

	/***************************************************************************
	 * Update rule item
	 * 
	 * @param ruleItem
	 *            The rule item you want to update.
	 * @throws RuleException
	 */
	public void updateRuleItem(RuleItem ruleItem,Connection con) throws RuleException;

	/***************************************************************************
	 * delete rule item
	 * 
	 * @param ruleItemId
	 *            The rule item id you want to delete.
	 * @throws RuleException
	 */
	public void deleteRuleItem(String ruleItemId,Connection con) throws RuleException;

	/***************************************************************************
	 * Move up item
	 * 
	 * @param ruleItemId
	 *            The rule item id you want to move up.
	 * @throws RuleException
	 */
	public void moveUpRuleItem(String ruleItemId,Connection con) throws RuleException;

	/***************************************************************************
	 * Move down Item
	 * 
	 * @param ruleItemId
	 *            The rule item id you want to move down.
	 * @throws RuleException
	 */
	public void moveDownRuleItem(String ruleItemId,Connection con) throws RuleException;

	/***************************************************************************
	 * Get data fields by process id
	 * 
	 * @param processId
	 *            process id.
	 * @throws RuleException
	 */
	public List getDataFieldsByPDID(String processId,Connection con) throws RuleException;

	/***************************************************************************
	 * Get rule by process Id and rulename
	 * 
	 * @param releId
	 *            process id .
	 * @param name
	 *            rule name
	 * @throws RuleException
	 */
	public Rule getRuleByReleIdAndName(String releId, String name,Connection con)
			throws RuleException;

	/***************************************************************************
	 * Get rule by processid and type.
	 * 
	 * @param processId
	 *            process id.
	 * @param type
	 *            rule type
	 * @throws RuleException
	 */
	public List getRulesByPDIDAndRuleType(String processId, int type,Connection con)
			throws RuleException;
}
