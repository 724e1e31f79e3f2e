/*
 * Persists a tree of process-template nodes in WF_TMPL_PROCESS_TREE, along with two parallel grant
 * tables, WF_TMPL_PROCESS_TREE_AUTH and WF_DESIGNER_PROCESS_TREE_AUTH, and clears rule rows when
 * nodes are deleted. Every method that touches the database uses the caller's JDBC Connection,
 * prefixes each table with getSchema(), and never commits or closes that connection, so the caller
 * owns the transaction. Conditions of variable length get one "?" per list element and are then
 * bound by iterating the same list in the same order. Deleting nodes cascades through
 * deleteProcessTmplRelative, queryProcessIdsByTmplIds, deleteRuleByProcessIds and
 * queryRuleIdsByProcessIds before the tree rows go. A SQLException is logged at fatal level and
 * rethrown as ProcessTmplException carrying only a message.
 */
package com.gallarel.engine.foundation.processtmpl;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.DesignerAuth;
import com.gallarel.engine.foundation.domain.ProcessCatalog;
import com.gallarel.engine.foundation.domain.ProcessTmplAuth;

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
 * Holds no per-instance state: the only field is the static logger, and the schema prefix is
 * fetched through getSchema() each time a statement is built.
 */
public abstract class AbstractProcessTmplStore implements IProcessTmplStore {

	/**
	 * Shared logger under a fixed category name. Every debug message is guarded by
	 * isDebugEnabled(), so the StringBuilder concatenations are skipped when debug output is off.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Returns the prefix placed directly in front of every table name. A non-blank configured
	 * schema "APP" yields "APP.", giving "APP.WF_TMPL_PROCESS_TREE". A null or whitespace-only
	 * value yields "", and the bare table name is used. The trim only decides blankness; the
	 * returned text keeps the untrimmed value.
	 */
	protected String getSchema() {
		String schema = MFSystemProperties.getInstance().getSchema();
		if (schema != null && schema.trim().length() > 0) {
			schema = new StringBuilder(String.valueOf(schema)).append(".").toString();
		} else {
			// An empty prefix leaves table names unqualified, so the database resolves them in the
			// connection's default schema.
			schema = "";
		}
		return schema;
	}

	/**
	 * Inserts one node under processTmpl.getParentId() after giving it the next sibling position.
	 * The query takes MAX(M_INDEX) among rows with the same parent, and that value plus one is
	 * written back into processTmpl, so the caller's object carries the stored index afterwards.
	 * Siblings at 1, 2 and 5 give 6. A parent with no children gives SQL NULL, which getInt reads
	 * as 0, so the first child gets 1. The caller must supply the id.
	 */
	public void createProcessTmpl(ProcessCatalog processTmpl, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug("create new ProcessTmpl ");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(
					new StringBuilder(" SELECT MAX(M_INDEX) FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_PARENT_ID=?").toString());
			stmt.setString(1, processTmpl.getParentId());
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY returns exactly one row, so this loop body runs once.
			while (rs.next()) {
				int index = rs.getInt(1);
				index++;
				processTmpl.setIndex(index);
			}
			// The first statement is closed here because stmt is reused for the INSERT, and the
			// finally block only sees the last statement assigned to it.
			stmt.close();

			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" INSERT INTO ").append(getSchema()).append("WF_TMPL_PROCESS_TREE").toString());
			sql.append("(M_ID,M_NAME,M_DESC,M_TYPE,M_INDEX,M_PROCESS_ID,M_PARENT_ID,M_IS_PUBLIC)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			// The running counter binds values in the order of the column list above. Changing
			// that list means changing these setters in step.
			int i = 0;
			stmt.setString(++i, processTmpl.getId());
			stmt.setString(++i, processTmpl.getName());
			stmt.setString(++i, processTmpl.getDesc());
			stmt.setInt(++i, processTmpl.getType());
			stmt.setInt(++i, processTmpl.getIndex());
			stmt.setString(++i, processTmpl.getProcessId());
			stmt.setString(++i, processTmpl.getParentId());
			// The flag is stored as 1 or 0, and readers in this class treat only 1 as public.
			stmt.setInt(++i, processTmpl.isPublic() ? 1 : 0);
			stmt.executeUpdate();
		} catch (SQLException e) {
			// The SQLException is printed and logged but not attached to the thrown
			// ProcessTmplException. Callers see only the message with the template name.
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to create new ProcessTmpl #").append(processTmpl.getName()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable to create new ProcessTmpl #").append(processTmpl.getName()).toString());
		} finally {
			// Closing the result set and then the statement happens in every outcome, including
			// after the ProcessTmplException above. A failure while closing is itself reported as
			// ProcessTmplException.
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}

	}

	/**
	 * Looks up the node whose M_PROCESS_ID equals pdid. A ProcessCatalog is returned even when no
	 * row matches, in the state its constructor left it, so callers cannot test the result for
	 * null and must inspect a field such as getId(). If several rows share the process id, each
	 * row overwrites the previous one and the last row the database returns wins, since there is
	 * no ORDER BY.
	 */
	public ProcessCatalog getProcessTmplByPDID(String pdid, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get processTmpl info by processId :").append(pdid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProcessCatalog processTmpl = new ProcessCatalog();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT M_ID,M_NAME,M_DESC,M_TYPE,M_INDEX,M_PROCESS_ID,M_PARENT_ID,M_IS_PUBLIC ");
			sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_PROCESS_ID = ?").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, pdid);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// i restarts for each row and walks the SELECT list in order, so the positions
				// here must match the column order in the SELECT text.
				int i = 0;
				String id = rs.getString(++i);
				String name = rs.getString(++i);
				String desc = rs.getString(++i);
				int type = rs.getInt(++i);
				int index = rs.getInt(++i);
				String processId = rs.getString(++i);
				String parentId = rs.getString(++i);
				int isPublic = rs.getInt(++i);

				processTmpl.setId(id);
				processTmpl.setName(name);
				processTmpl.setDesc(desc);
				processTmpl.setType(type);
				processTmpl.setIndex(index);
				processTmpl.setProcessId(processId);
				processTmpl.setParentId(parentId);
				// Any stored value other than 1, including NULL (which getInt reads as 0), becomes
				// false.
				processTmpl.setPublic(isPublic == 1);
			}
		} catch (SQLException e) {
			// The stack trace is printed only in debug mode, while the fatal log entry below
			// always records the exception.
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder("unable get processTmpl info by processId :").append(pdid).toString(), e);
			throw new ProcessTmplException(new StringBuilder("unable get processTmpl info by processId :").append(pdid).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return processTmpl;
	}

	/**
	 * Sets only M_IS_PUBLIC of the row whose M_ID is processTmplId. The affected-row count is not
	 * checked, so an unknown id completes without error and without change.
	 */
	public void updateIsPublicValue(String processTmplId, boolean isPublic, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("update isPublic value of processTmpl:").append(processTmplId).append(" to value:").append(isPublic).toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// The flag is bound as an int parameter, 1 for true and 0 for false, matching how the
			// readers decode it.
			sql.append(new StringBuilder(" UPDATE ").append(getSchema()).append("WF_TMPL_PROCESS_TREE SET M_IS_PUBLIC = ? WHERE M_ID = ? ").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, isPublic ? 1 : 0);
			stmt.setString(2, processTmplId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder("Unable to update isPublic value of processTmpl:").append(processTmplId)
					.append(" to value:").append(isPublic).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable to update isPublic value of processTmpl:").append(processTmplId).append(" to value:").append(isPublic).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Same mapping as getProcessTmplByPDID but keyed on M_ID instead of M_PROCESS_ID. The same
	 * rules apply: an unmatched id returns the unpopulated object, and the last matching row wins.
	 */
	public ProcessCatalog getProcessTmplById(String processTmplId, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get processTmpl info by processTmplId :").append(processTmplId).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProcessCatalog processTmpl = new ProcessCatalog();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT M_ID,M_NAME,M_DESC,M_TYPE,M_INDEX,M_PROCESS_ID,M_PARENT_ID,M_IS_PUBLIC ");
			sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_ID = ?").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processTmplId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 0;
				String id = rs.getString(++i);
				String name = rs.getString(++i);
				String desc = rs.getString(++i);
				int type = rs.getInt(++i);
				int index = rs.getInt(++i);
				String processId = rs.getString(++i);
				String parentId = rs.getString(++i);
				int isPublic = rs.getInt(++i);

				processTmpl.setId(id);
				processTmpl.setName(name);
				processTmpl.setDesc(desc);
				processTmpl.setType(type);
				processTmpl.setIndex(index);
				processTmpl.setProcessId(processId);
				processTmpl.setParentId(parentId);
				processTmpl.setPublic(isPublic == 1);
			}
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder("unable get processTmpl info by processTmplId :").append(processTmplId).toString(), e);
			throw new ProcessTmplException(new StringBuilder("unable get processTmpl info by processTmplId :").append(processTmplId).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return processTmpl;
	}

	/**
	 * Reports whether any direct child of processTmplId has M_IS_PUBLIC = 1; deeper descendants
	 * are not checked. COUNT(*) always yields one row. A count of 0 returns false, and so does a
	 * null id, because SQL equality never matches NULL.
	 */
	public boolean isHasPublicChildrens(String processTmplId, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("is has default childrens of processTmplCatalog:").append(processTmplId).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_PARENT_ID = ? ").toString());
			sql.append(" AND M_IS_PUBLIC = 1 ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processTmplId);
			rs = stmt.executeQuery();
			int count = 0;
			while (rs.next()) {
				count = rs.getInt(1);
			}
			// Returning from inside try still runs the finally block, so the result set and
			// statement are closed before true reaches the caller.
			if (count > 0) {
				return true;
			}
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal("unable check is processTmpl exist of catalog of processTmpl", e);
			throw new ProcessTmplException("unable check is processTmpl exist of catalog of processTmpl");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Rewrites the name, description, index, parent and public flag of the row whose M_ID is
	 * processTmpl.getId(); M_TYPE and M_PROCESS_ID keep their stored values. Moving a node to
	 * another parent keeps whatever index the caller put in processTmpl, because nothing here
	 * recalculates it. getNewProcessTmplIndex gives the position after the new parent's last
	 * child.
	 */
	public void updateProcessTmpl(ProcessCatalog processTmpl, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("update a processTmpl, id:").append(processTmpl.getId()).toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" UPDATE ").append(getSchema()).append("WF_TMPL_PROCESS_TREE SET M_NAME=?,M_DESC=?,M_INDEX=?,M_PARENT_ID=?,M_IS_PUBLIC=? ").toString());
			sql.append(" WHERE M_ID=?");
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			stmt.setString(++i, processTmpl.getName());
			stmt.setString(++i, processTmpl.getDesc());
			stmt.setInt(++i, processTmpl.getIndex());
			stmt.setString(++i, processTmpl.getParentId());
			stmt.setInt(++i, processTmpl.isPublic() ? 1 : 0);
			// The id is bound last because the WHERE placeholder follows the five SET
			// placeholders.
			stmt.setString(++i, processTmpl.getId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to update processTmpl #").append(processTmpl.getId()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable to update processTmpl #").append(processTmpl.getId()).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Removes the listed nodes, and before that their dependent rows. Only the ids given are
	 * deleted. Descendants stay unless the caller includes them, for example from
	 * getAllSubProcTmplIdsOfCurProcTmplCatalogs.
	 */
	public void deleteProcessTmpls(List processTmplIds, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ProcessTmpls. ids:").append(processTmplIds.toString()).toString());
		}
		// An empty list returns before any SQL runs, which also keeps the statement below from
		// ending in a bare WHERE.
		if (processTmplIds == null || processTmplIds.size() <= 0) {
			return;
		}
		// 删除授权规则及授权信息
		deleteProcessTmplRelative(processTmplIds, conn);
		// The dependent cleanup has already run as separate statements on the same connection.
		// Whether a failure of this DELETE undoes that cleanup depends on the caller's transaction
		// settings.
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE ").toString());
			int i = 0;
			int k = processTmplIds.size();
			// One predicate per id, joined with OR. Three ids produce "M_ID=?  OR M_ID=?  OR
			// M_ID=? ", so the placeholder count equals the list size bound below.
			for (i = 0; i < k; i++) {
				if (i == 0) {
					sql.append("M_ID");
					sql.append("=? ");
				} else {
					sql.append(" OR ");
					sql.append("M_ID");
					sql.append("=? ");
				}
			}
			stmt = conn.prepareStatement(sql.toString());
			i = 0;
			// Elements are cast to String. A list holding another type fails with
			// ClassCastException, which is not a SQLException and passes the catch block.
			for (Iterator iter = processTmplIds.iterator(); iter.hasNext();) {
				String processTmplId = (String) iter.next();
				stmt.setString(++i, processTmplId);
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to delete the processTmpl ids:").append(processTmplIds.toString()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable to delete the processTmpl. ids:").append(processTmplIds.toString()).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}

	}

	/**
	 * Clears rows that refer to the nodes being deleted: first the rules tied to the nodes'
	 * process ids, then the nodes' WF_TMPL_PROCESS_TREE_AUTH rows. The process ids are read from
	 * WF_TMPL_PROCESS_TREE, so this must run while those tree rows still exist; that is why
	 * deleteProcessTmpls calls it before its own DELETE. Rows in WF_DESIGNER_PROCESS_TREE_AUTH are
	 * not touched here.
	 */
	private void deleteProcessTmplRelative(List processTmplIds, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("remove Relative info when delete  processTmplIds . processTmplIds: ").append(processTmplIds.toString()).toString());
		}
		if (processTmplIds == null || processTmplIds.size() <= 0) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			// 删除对应的授权规则
			List processIds = queryProcessIdsByTmplIds(processTmplIds, conn);
			// A ProcessTmplException from either helper is not a SQLException, so it propagates
			// unchanged past the catch below, and the grant rows are left in place.
			deleteRuleByProcessIds(processIds, conn);

			// 删除授权信息
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH ").toString());
			sql.append(" WHERE ");
			int i = 0;
			int k = processTmplIds.size();
			// Same OR-chain pattern as the tree delete, keyed on M_TREE_ID, the column through
			// which a grant row names its tree node.
			for (i = 0; i < k; i++) {
				if (i == 0) {
					sql.append(" M_TREE_ID=? ");
				} else {
					sql.append(" OR ");
					sql.append(" M_TREE_ID=? ");
				}
			}
			stmt = conn.prepareStatement(sql.toString());
			i = 0;
			for (Iterator iter = processTmplIds.iterator(); iter.hasNext();) {
				String treeId = (String) iter.next();
				stmt.setString(++i, treeId);
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable delete Relative info when delete processTmpl . processTmplIds:#").append(processTmplIds.toString()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("remove Relative info when delete  processTmpl . processTmplIds:#").append(processTmplIds.toString()).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Maps node ids to their M_PROCESS_ID values with one OR-chained SELECT. Null or blank process
	 * ids are skipped, so nodes without a process contribute nothing and the result can be shorter
	 * than the input. Duplicates are kept, in whatever order the database returns. An empty input
	 * returns a new empty list without querying.
	 */
	public List queryProcessIdsByTmplIds(List processTmplIds, Connection conn) throws ProcessTmplException {
		List processIds = new ArrayList();
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("query Relative processId by  processTmplIds . processTmplIds: ").append(processTmplIds.toString()).toString());
		}
		if (processTmplIds == null || processTmplIds.size() <= 0) {
			return processIds;
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_PROCESS_ID FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE ").toString());
			sql.append(" WHERE ");
			int i = 0;
			for (i = 0; i < processTmplIds.size(); i++) {
				if (i == 0) {
					sql.append(" M_ID=? ");
				} else {
					sql.append(" OR ");
					sql.append(" M_ID=? ");
				}
			}
			stmt = conn.prepareStatement(sql.toString());
			i = 0;
			for (Iterator iter = processTmplIds.iterator(); iter.hasNext();) {
				String procTmplId = (String) iter.next();
				stmt.setString(++i, procTmplId);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				String procId = rs.getString(1);
				// Blank ids are dropped here, so deleteRuleByProcessIds never binds an empty
				// process id.
				if (procId != null && procId.trim().length() > 0) {
					processIds.add(procId);
				}
			}
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable query Relative processId by processTmplIds . processTmplIds:#").append(processTmplIds.toString()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("query Relative processId when delete  processTmplIds . processTmplIds:#").append(processTmplIds.toString()).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return processIds;
	}

	/**
	 * Deletes the rules attached to the given process ids. The rule ids are looked up first; then
	 * the WF_TMPL_RULE_ITEM rows referencing them are deleted, then the WF_TMPL_RULE rows
	 * themselves. When no rule matches, neither DELETE is prepared.
	 */
	public void deleteRuleByProcessIds(List processIds, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("remove Relative rule when delete  processIds . processIds: ").append(processIds.toString()).toString());
		}
		if (processIds == null || processIds.size() <= 0) {
			return;
		}
		// 先将规则对应的  选项 删除，然后再将其对应的规则
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		try {
			List ruleIds = queryRuleIdsByProcessIds(processIds, conn);
			if (ruleIds != null && ruleIds.size() > 0) {
				StringBuffer sql1 = new StringBuffer();
				StringBuffer sql2 = new StringBuffer();
				sql1.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_TMPL_RULE_ITEM WHERE ").toString());
				sql2.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_TMPL_RULE WHERE ").toString());
				// j and j1 are separate parameter counters for the two statements. Both advance
				// once per rule id, so each statement gets exactly ruleIds.size() bindings.
				int i = 0, j = 0, j1 = 0;
				// Both statements receive the same number of predicates. Two rule ids give
				// "M_RULE_ID=?  OR  M_RULE_ID=? " for the items and "M_ID=?  OR  M_ID=? " for the
				// rules.
				for (i = 0; i < ruleIds.size(); i++) {
					if (i == 0) {
						sql1.append(" M_RULE_ID=? ");
						sql2.append(" M_ID=? ");
					} else {
						sql1.append(" OR ");
						sql1.append(" M_RULE_ID=? ");
						sql2.append(" OR ");
						sql2.append(" M_ID=? ");
					}
				}
				stmt1 = conn.prepareStatement(sql1.toString());
				stmt2 = conn.prepareStatement(sql2.toString());
				for (Iterator iter = ruleIds.iterator(); iter.hasNext();) {
					String ruleId = (String) iter.next();
					stmt1.setString(++j, ruleId);
					stmt2.setString(++j1, ruleId);
				}
				// Items are removed before the rules they reference, so no item row points at an
				// already deleted rule between the two statements.
				stmt1.executeUpdate();
				stmt2.executeUpdate();
			}
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable delete Relative rule when delete process . processIds:#").append(processIds.toString()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("delete Relative rule when delete  process . processIds:#").append(processIds.toString()).toString());
		} finally {
			try {
				if (stmt1 != null) {
					stmt1.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Returns the M_ID of every WF_TMPL_RULE row whose M_PROCESS_ID is in processIds, skipping
	 * null or blank ids. An empty input returns an empty list without a query.
	 */
	private List queryRuleIdsByProcessIds(List processIds, Connection conn) throws ProcessTmplException {
		List ruleIds = new ArrayList();
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("query Relative ruleIds by  processIds . processIds: ").append(processIds.toString()).toString());
		}
		if (processIds == null || processIds.size() <= 0) {
			return ruleIds;
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_ID FROM ").append(getSchema()).append("WF_TMPL_RULE WHERE ").toString());
			int i = 0;
			for (i = 0; i < processIds.size(); i++) {
				if (i == 0) {
					sql.append(" M_PROCESS_ID=? ");
				} else {
					sql.append(" OR ");
					sql.append(" M_PROCESS_ID=? ");
				}
			}
			stmt = conn.prepareStatement(sql.toString());
			i = 0;
			for (Iterator iter = processIds.iterator(); iter.hasNext();) {
				String procId = (String) iter.next();
				stmt.setString(++i, procId);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				String ruleId = rs.getString(1);
				if (ruleId != null && ruleId.trim().length() > 0) {
					ruleIds.add(ruleId);
				}
			}
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable query Relative ruleIds by processIds . processIds:#").append(processIds.toString()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("query Relative ruleIds when delete  processIds . processIds:#").append(processIds.toString()).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return ruleIds;
	}

	/**
	 * Collects the ids of all descendants of the given nodes, at any depth, filtered by type. A
	 * type of 0 or 1 keeps only descendants with that M_TYPE; any other value keeps every
	 * descendant. The starting ids themselves are never in the result. Failures from the recursive
	 * walk are logged and replaced by a ProcessTmplException with a generic message.
	 */
	public List getAllSubProcTmplIdsOfCurProcTmplCatalogs(List processTmplIds, int type, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get full sub processTmpl processTmpls of current catalogs#").append(processTmplIds.toString()).append(" type#").append(type).toString());
		}
		List fullSubIds = new ArrayList();
		if (processTmplIds == null || processTmplIds.size() == 0) {
			return fullSubIds;
		}
		try {
			getAllSubProcTmplIdsOfCurrCatalogs(processTmplIds, fullSubIds, type, conn);
		} catch (ProcessTmplException e) {
			log.fatal("unable to get full sub processTmpl catalogs of current catalogs", e);
			throw new ProcessTmplException("unable to get full sub processTmpl catalogs of current catalogs");
		}
		return fullSubIds;
	}

	/**
	 * Walks the tree one level per call. A single IN query fetches every child of the current
	 * level, rows with M_TYPE 0 become the next level, and matching rows are appended to the
	 * shared allSubCatalogIds list. Example: root R has children A (type 0) and B (type 1), and A
	 * has child C (type 1). Type 1 gives [B, C], type 0 gives [A], and type 2 gives [A, B, C].
	 */
	private void getAllSubProcTmplIdsOfCurrCatalogs(List currCatalogIds, List allSubCatalogIds, int type, Connection conn) throws ProcessTmplException {
		if (currCatalogIds == null || currCatalogIds.size() == 0) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get all sub catalog ids of currently  org by currCatalogIds :").append(currCatalogIds.toString()).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("SELECT M_ID,M_TYPE FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_PARENT_ID IN").toString());
			sql.append("(");
			boolean mark = true;
			// This first pass only counts elements to emit the placeholders, writing a comma
			// before every placeholder except the first; three ids give "IN(?,?,?)".
			for (Iterator iter = currCatalogIds.iterator(); iter.hasNext();) {
				iter.next();
				if (mark) {
					sql.append("?");
					mark = false;
				} else {
					sql.append(",");
					sql.append("?");
				}
			}
			sql.append(")");
			stmt = conn.prepareStatement(sql.toString());
			int j = 0;
			for (Iterator iter = currCatalogIds.iterator(); iter.hasNext();) {
				stmt.setString(++j, (String) iter.next());
			}
			rs = stmt.executeQuery();
			List subCatalogIds = new ArrayList();
			while (rs.next()) {
				String id = rs.getString(1);
				int procType = rs.getInt(2);
				// Descent is decided here independently of the type filter, so a type-1 filter
				// still walks through type-0 nodes to reach the type-1 nodes below them.
				if (procType == 0) {
					subCatalogIds.add(id);
				}
				if (type == 0 || type == 1) {
					if (procType == type) {
						allSubCatalogIds.add(id);
					}
				} else {
					allSubCatalogIds.add(id);
				}
			}
			// The recursive call happens while this level's result set and statement are still
			// open. The finally block closes them only after the deeper levels return, so the
			// number of open statements grows with depth.
			if (subCatalogIds.size() > 0) {
				getAllSubProcTmplIdsOfCurrCatalogs(subCatalogIds, allSubCatalogIds, type, conn);
			}
		} catch (SQLException e) {
			log.fatal(new StringBuilder("unable to get all sub catalog ids of currently  org by currCatalogIds :").append(currCatalogIds.toString()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("unable to get all sub catalog ids of currently  org by currCatalogIds :").append(currCatalogIds.toString()).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Returns the direct children of catalogId from MF_TMPL_CATALOG, a table with its own column
	 * names. M_UUID fills the id, M_MID the process id and M_PARENT_UUID the parent id of each
	 * ProcessCatalog. Rows come ordered by M_INDEX ascending. A null or empty catalogId returns an
	 * empty list without a query.
	 */
	public List getAllSubInfos(String catalogId, int mType, Connection conn) throws ProcessTmplException {
		List infos = new ArrayList();
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get all info by catalogId: ").append(catalogId).append(", type:").append(mType).toString());
		}
		if (catalogId == null || catalogId.length() == 0) {
			return infos;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String condition = "";
			// An mType of 1 also admits rows with M_TYPE 2; every other value is an exact match.
			// The value is an int, so concatenating it into the SQL only ever inserts digits and
			// an optional minus sign.
			if (mType == 1) {
				condition = " (M_TYPE=1 OR M_TYPE=2) ";
			} else {
				condition = new StringBuilder(" M_TYPE= ").append(mType).toString();
			}
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT PROC.M_UUID,PROC.M_NAME,PROC.M_DESC,PROC.M_TYPE,PROC.M_INDEX,PROC.M_MID,PROC.M_PARENT_UUID,PROC.M_IS_PUBLIC ");
			sql.append(new StringBuilder(" FROM ").append(getSchema()).append("MF_TMPL_CATALOG PROC WHERE PROC.M_PARENT_UUID=? AND ").append(condition).toString());
			sql.append(" ORDER BY PROC.M_INDEX ASC");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, catalogId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// A new ProcessCatalog is created per row, unlike the single-row lookups, so each
				// list entry holds its own values.
				ProcessCatalog processTmpl = new ProcessCatalog();
				int i = 0;
				String id = rs.getString(++i);
				String name = rs.getString(++i);
				String desc = rs.getString(++i);
				int type = rs.getInt(++i);
				int index = rs.getInt(++i);
				String processId = rs.getString(++i);
				String parentId = rs.getString(++i);
				int isPublic = rs.getInt(++i);

				processTmpl.setId(id);
				processTmpl.setName(name);
				processTmpl.setDesc(desc);
				processTmpl.setType(type);
				processTmpl.setIndex(index);
				processTmpl.setProcessId(processId);
				processTmpl.setParentId(parentId);
				processTmpl.setPublic(isPublic == 1);
				infos.add(processTmpl);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to get all info by catalogId: ").append(catalogId).append(", type:").append(mType).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable to get all info by catalogId: ").append(catalogId).append(", type:").append(mType).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return infos;
	}

	/**
	 * Returns the direct children of processTmplId, ordered by M_INDEX, that are either public or
	 * carry a WF_TMPL_PROCESS_TREE_AUTH row granting them to this user (target type 1), to any of
	 * roleIds (target type 0) or to any of depIds (target type 2). A null or empty role or
	 * department list drops that alternative. A null or empty parent id returns an empty list
	 * without a query.
	 */
	public List getAllSubProcTmplsOfAuth(String processTmplId, String userId, List roleIds, List depIds, Connection conn) throws ProcessTmplException {
		List processTmpls = new ArrayList();
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get all processTmpl by auth . parentId: ").append(processTmplId).append(". userId: ").append(userId).append(". roleIds: ").append(roleIds).toString());

		}
		if (processTmplId == null || processTmplId.length() == 0) {
			return processTmpls;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT PROC.M_ID,PROC.M_NAME,PROC.M_DESC,PROC.M_TYPE,PROC.M_INDEX,PROC.M_PROCESS_ID,PROC.M_PARENT_ID,PROC.M_IS_PUBLIC ");
			// With two roles and no departments, the condition reads "PROC.M_PARENT_ID=? AND
			// ((PROC.M_IS_PUBLIC=1) OR PROC.M_ID IN (SELECT ... AND ((user) OR
			// (AUTH.M_TARGET_TYPE=0 AND (AUTH.M_TARGET_ID=? OR AUTH.M_TARGET_ID=?)))))". The ")))
			// " appended after the optional groups closes the grant group, the IN list and the
			// outer OR.
			sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE PROC WHERE PROC.M_PARENT_ID=? AND ( (PROC.M_IS_PUBLIC=1) OR ").toString());
			sql.append(new StringBuilder(" PROC.M_ID IN ( SELECT AUTH.M_TREE_ID FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH AUTH WHERE PROC.M_ID=AUTH.M_TREE_ID AND ").toString());
			sql.append("( (AUTH.M_TARGET_ID=? AND AUTH.M_TARGET_TYPE=1) ");
			// 角色
			if (roleIds != null && roleIds.size() > 0) {
				// The group is written only for a non-empty list. Its first element opens two
				// parentheses, and the "))" after the loop closes both.
				int i = 0, k = roleIds.size();
				for (i = 0; i < k; i++) {
					if (i == 0) {
						sql.append(" OR (AUTH.M_TARGET_TYPE=0 AND (AUTH.M_TARGET_ID=? ");
					} else {
						sql.append(" OR ");
						sql.append(" AUTH.M_TARGET_ID=? ");
					}
				}
				sql.append("))");
			}
			// 部门
			if (depIds != null && depIds.size() > 0) {
				int i = 0, k = depIds.size();
				for (i = 0; i < k; i++) {
					if (i == 0) {
						sql.append(" OR (AUTH.M_TARGET_TYPE=2 AND (AUTH.M_TARGET_ID=? ");
					} else {
						sql.append(" OR ");
						sql.append(" AUTH.M_TARGET_ID=? ");
					}
				}
				sql.append("))");
			}
			sql.append("))) ");
			sql.append(" ORDER BY PROC.M_INDEX ASC");
			stmt = conn.prepareStatement(sql.toString());
			// Bindings follow the placeholder order in the text: parent id, user id, every role
			// id, then every department id. These checks test only for null, but an empty list
			// binds nothing, matching the SQL that omitted its group.
			int i = 0;
			stmt.setString(++i, processTmplId);
			stmt.setString(++i, userId);
			if (roleIds != null) {
				for (Iterator iter = roleIds.iterator(); iter.hasNext();) {
					String roleId = (String) iter.next();
					stmt.setString(++i, roleId);
				}
			}
			if (depIds != null) {
				for (Iterator iter = depIds.iterator(); iter.hasNext();) {
					String depId = (String) iter.next();
					stmt.setString(++i, depId);
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProcessCatalog processTmpl = new ProcessCatalog();
				i = 0;
				String id = rs.getString(++i);
				String name = rs.getString(++i);
				String desc = rs.getString(++i);
				int type = rs.getInt(++i);
				int index = rs.getInt(++i);
				String processId = rs.getString(++i);
				String parentId = rs.getString(++i);
				int isPublic = rs.getInt(++i);

				processTmpl.setId(id);
				processTmpl.setName(name);
				processTmpl.setDesc(desc);
				processTmpl.setType(type);
				processTmpl.setIndex(index);
				processTmpl.setProcessId(processId);
				processTmpl.setParentId(parentId);
				processTmpl.setPublic(isPublic == 1);
				processTmpls.add(processTmpl);
			}

		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable get processTmpl by auth. parentId:#").append(processTmplId).append(" userId: ").append(userId).append(" roleIds: ").append(roleIds).toString(), e);
			throw new ProcessTmplException(new StringBuilder("get processTmpl by auth. parentId:#").append(processTmplId).append(" userId: ").append(userId).append(" roleIds: ").append(roleIds).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return processTmpls;
	}

	/**
	 * Swaps the node's M_INDEX with that of the nearest preceding sibling: same parent, same
	 * M_TYPE, and the largest index smaller than its own. Siblings of another type are skipped.
	 * With same-type siblings at 1, 3 and 4, moving the one at 4 leaves it at 3 and the other at
	 * 4. When no such sibling exists, the method returns without writing.
	 */
	public void moveUpProcessTmpl(String processTmplId, Connection conn) throws ProcessTmplException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("moveUp the processTmpl. processTmplId: ").append(processTmplId).toString());
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		PreparedStatement stmt4 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		int index = 0;
		String parentId = null;
		int type = 0;
		try {
			StringBuffer sql1 = new StringBuffer();
			sql1.append(new StringBuilder(" SELECT M_INDEX,M_PARENT_ID,M_TYPE FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_ID=? ").toString());
			stmt = conn.prepareStatement(sql1.toString());
			stmt.setString(1, processTmplId);
			rs = stmt.executeQuery();
			// An unknown id leaves parentId null. The next query then compares M_PARENT_ID with
			// NULL, matches nothing, and the method returns early.
			while (rs.next()) {
				index = rs.getInt(1);
				parentId = rs.getString(2);
				type = rs.getInt(3);
			}
			StringBuffer sql2 = new StringBuffer();
			sql2.append(new StringBuilder(" SELECT M_ID,M_INDEX FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE ").toString());
			sql2.append(new StringBuilder(" WHERE M_PARENT_ID=? AND M_TYPE=? AND M_INDEX=(SELECT MAX(M_INDEX) FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_PARENT_ID=?  AND M_INDEX<? AND M_TYPE=?) ").toString());

			stmt2 = conn.prepareStatement(sql2.toString());
			// Parent and type are bound twice because both the outer query and the MAX subquery
			// filter on them. The current index appears only in the subquery.
			stmt2.setString(1, parentId);
			stmt2.setInt(2, type);
			stmt2.setString(3, parentId);
			stmt2.setInt(4, index);
			stmt2.setInt(5, type);
			rs2 = stmt2.executeQuery();

			String processTmplId2 = null;
			int index2 = 0;
			// If more than one sibling shares the target index, the last row read is the one
			// swapped.
			while (rs2.next()) {
				processTmplId2 = rs2.getString(1);
				index2 = rs2.getInt(2);
			}
			// Returning here still passes through the finally block, so the statements opened so
			// far are closed.
			if (processTmplId2 == null) {
				return;
			}

			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" UPDATE ").append(getSchema()).append("WF_TMPL_PROCESS_TREE").toString());
			sql.append(" SET M_INDEX=? WHERE M_ID=?");

			// Two UPDATEs exchange the values. They are applied together only if the caller's
			// connection is not in auto-commit mode.
			stmt3 = conn.prepareStatement(sql.toString());
			stmt3.setInt(1, index2);
			stmt3.setString(2, processTmplId);
			stmt3.executeUpdate();

			stmt4 = conn.prepareStatement(sql.toString());
			stmt4.setInt(1, index);
			stmt4.setString(2, processTmplId2);
			stmt4.executeUpdate();

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable moveUp processTmpl. processTmplId: ").append(processTmplId).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable moveUp processTmpl. processTmplId#").append(processTmplId).toString());

		} finally {
			try {
				if (rs2 != null) {
					rs2.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
				if (stmt3 != null) {
					stmt3.close();
				}
				if (stmt4 != null) {
					stmt4.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}

	}

	/**
	 * Mirror of moveUpProcessTmpl, using the smallest index greater than the node's own among
	 * siblings with the same parent and type. With same-type siblings at 2, 5 and 7, moving the
	 * one at 5 leaves it at 7 and the other at 5. A node with no such sibling, or an unknown id,
	 * returns without writing.
	 */
	public void moveDownProcessTmpl(String processTmplId, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("moveDown the processTmpl #").append(processTmplId).toString());
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		PreparedStatement stmt4 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		int index = 0;
		String parentId = null;
		int type = 0;
		try {
			StringBuffer sql1 = new StringBuffer();
			sql1.append(new StringBuilder(" SELECT M_INDEX,M_PARENT_ID,M_TYPE FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_ID=? ").toString());
			stmt = conn.prepareStatement(sql1.toString());
			stmt.setString(1, processTmplId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = rs.getInt(1);
				parentId = rs.getString(2);
				type = rs.getInt(3);
			}
			StringBuffer sql2 = new StringBuffer();
			sql2.append(new StringBuilder(" SELECT M_ID,M_INDEX FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE ").toString());
			sql2.append(new StringBuilder(" WHERE M_PARENT_ID=? AND M_TYPE=? AND M_INDEX=(SELECT MIN(M_INDEX) FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_PARENT_ID=?  AND M_INDEX>? AND M_TYPE=?) ").toString());

			stmt2 = conn.prepareStatement(sql2.toString());
			stmt2.setString(1, parentId);
			stmt2.setInt(2, type);
			stmt2.setString(3, parentId);
			stmt2.setInt(4, index);
			stmt2.setInt(5, type);
			rs2 = stmt2.executeQuery();

			String processTmplId2 = null;
			int index2 = 0;
			while (rs2.next()) {
				processTmplId2 = rs2.getString(1);
				index2 = rs2.getInt(2);
			}
			if (processTmplId2 == null) {
				return;
			}

			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" UPDATE ").append(getSchema()).append("WF_TMPL_PROCESS_TREE").toString());
			sql.append(" SET M_INDEX=? WHERE M_ID=?");

			stmt3 = conn.prepareStatement(sql.toString());
			stmt3.setInt(1, index2);
			stmt3.setString(2, processTmplId);
			stmt3.executeUpdate();

			stmt4 = conn.prepareStatement(sql.toString());
			stmt4.setInt(1, index);
			stmt4.setString(2, processTmplId2);
			stmt4.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable moveDown processTmpl. processTmplId: ").append(processTmplId).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable moveDown processTmpl. processTmplId# ").append(processTmplId).toString());
		} finally {
			try {
				if (rs2 != null) {
					rs2.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
				if (stmt3 != null) {
					stmt3.close();
				}
				if (stmt4 != null) {
					stmt4.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Lists every WF_TMPL_PROCESS_TREE_AUTH row stored on one node, mapped by column position into
	 * ProcessTmplAuth objects. A null or blank id returns an empty list without a query.
	 */
	public List getProcessTmplAuthsByProcessTmplId(String processTmplId, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get ProcessTmplAuth by processTmplId . processId: ").append(processTmplId).toString());
		}
		List auths = new ArrayList();
		if (processTmplId == null || processTmplId.trim().length() == 0) {
			return auths;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_ID,M_TARGET_ID,M_TARGET_NAME,M_TARGET_TYPE,M_AUTH_TYPE,M_TREE_ID FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH WHERE M_TREE_ID=? ").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processTmplId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProcessTmplAuth auth = new ProcessTmplAuth();
				auth.setId(rs.getString(1));
				auth.setTargetId(rs.getString(2));
				auth.setTargetName(rs.getString(3));
				auth.setTargetType(rs.getInt(4));
				auth.setAuthType(rs.getInt(5));
				auth.setTreeId(rs.getString(6));
				auths.add(auth);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable get ProcessTmplAuth by processTmplId. processTmplId#").append(processTmplId).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable get ProcessTmplAuth by processTmplId. processTmplId#").append(processTmplId).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return auths;
	}

	/**
	 * Lists the grant rows of one node, narrowed by caller-supplied SQL. filter is inserted as
	 * text inside " AND ( ... )", and sortFilter is appended as text after it. sortFilter must
	 * therefore contain its own ORDER BY keyword, and both must use this table's unaliased column
	 * names. Only processTmplId is a bound parameter.
	 */
	public List queryProcessTmplAuth(String processTmplId, String filter, String sortFilter, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Query ProcessTmplAuth Of ProcessTmpl by  parameter # processTmplId:").append(processTmplId).append(", filter is:").append(filter).append(" ,sortFilter is: ").append(sortFilter).toString());
		}
		List auths = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_ID,M_TARGET_ID,M_TARGET_NAME,M_TARGET_TYPE,M_AUTH_TYPE,M_TREE_ID FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH WHERE M_TREE_ID=? ").toString());
			if (filter != null && filter.trim().length() != 0) {
				sql.append(" AND (");
				sql.append(filter);
				sql.append(") ");
			}
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				sql.append(sortFilter);
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processTmplId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProcessTmplAuth auth = new ProcessTmplAuth();
				auth.setId(rs.getString(1));
				auth.setTargetId(rs.getString(2));
				auth.setTargetName(rs.getString(3));
				auth.setTargetType(rs.getInt(4));
				auth.setAuthType(rs.getInt(5));
				auth.setTreeId(rs.getString(6));
				auths.add(auth);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable Query ProcessTmplAuth Of ProcessTmpl by  parameter # processTmplId:").append(processTmplId).append(", filter is:").append(filter).append(" ,sortFilter is: ").append(sortFilter).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable Query ProcessTmplAuth Of ProcessTmpl by  parameter # processTmplId:").append(processTmplId).append(", filter is:").append(filter).append(" ,sortFilter is: ").append(sortFilter).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return auths;
	}

	/**
	 * Fetches grant rows by their own M_ID values with an OR chain. The WHERE keyword is emitted
	 * only with the first predicate, so two ids give " WHERE M_ID=?  OR M_ID=? ". Elements are
	 * bound through toString(), so ids of any type are accepted. An empty or null list returns an
	 * empty list without a query.
	 */
	public List getProcessTmplAuthsByAuthIds(List authIds, Connection conn) throws ProcessTmplException {
		List auths = new ArrayList();
		if (authIds == null || authIds.size() == 0) {
			return auths;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get ProcessTmplAuth by authIds . processId: ").append(authIds.toString()).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_ID,M_TARGET_ID,M_TARGET_NAME,M_TARGET_TYPE,M_AUTH_TYPE,M_TREE_ID FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH ").toString());
			int i = 0, k = authIds.size();
			for (i = 0; i < k; i++) {
				if (i == 0) {
					sql.append(" WHERE M_ID=? ");
				} else {
					sql.append(" OR M_ID=? ");
				}
			}
			stmt = conn.prepareStatement(sql.toString());
			i = 0;
			for (Iterator it = authIds.iterator(); it.hasNext();) {
				stmt.setString(++i, it.next().toString());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProcessTmplAuth auth = new ProcessTmplAuth();
				auth.setId(rs.getString(1));
				auth.setTargetId(rs.getString(2));
				auth.setTargetName(rs.getString(3));
				auth.setTargetType(rs.getInt(4));
				auth.setAuthType(rs.getInt(5));
				auth.setTreeId(rs.getString(6));
				auths.add(auth);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable get ProcessTmplAuth by authIds . processId: ").append(authIds.toString()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable get ProcessTmplAuth by authIds . processId: ").append(authIds.toString()).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return auths;
	}

	/**
	 * Removes the listed grants, matched by target id and target type, from one node. The literal
	 * id "root", a blank id or an empty grant list returns without work. When the node has direct
	 * children of type 0, each grant is first checked against them; if none holds a row for the
	 * same target, that target's row on this node is deleted at once. A final DELETE then removes
	 * every listed target from this node.
	 */
	public void deleteProcessTmplAuth(String processTmplId, List auths, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ProcessTmplAuth . processTmpl: #").append(processTmplId).toString());
		}
		if (processTmplId == null || "root".equals(processTmplId) || processTmplId.trim().length() == 0 || auths == null || auths.size() == 0) {
			return;
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		try {
			// 查询树里面的子节点
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_ID FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_PARENT_ID=? AND M_TYPE=?").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processTmplId);
			// Only children with M_TYPE 0 are considered, and only one level below the node.
			stmt.setInt(2, 0);
			rs = stmt.executeQuery();
			List subIds = new ArrayList();
			while (rs.next()) {
				subIds.add(rs.getString(1));
			}
			// 如果存在子节点
			if (subIds != null && subIds.size() > 0) {
				// 剔除子节点中拥有授权的节点,在子树中不存在其他子树的授权节点才删除
				int size = subIds.size();
				// The child-id condition is built once and reused for every grant; three children
				// give " ( M_TREE_ID=?  OR M_TREE_ID=?  OR M_TREE_ID=?  ) ".
				StringBuffer condition = new StringBuffer();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						condition.append(" ( M_TREE_ID=? ");
					} else {
						condition.append(" OR M_TREE_ID=? ");
					}
				}
				condition.append(" ) ");
				StringBuffer sql2 = new StringBuffer();
				sql2.append(new StringBuilder("SELECT COUNT(*) FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH WHERE ").toString());
				sql2.append(" M_TARGET_ID=? AND M_TARGET_TYPE=? AND ");
				sql2.append(condition.toString());

				StringBuffer sql3 = new StringBuffer();
				sql3.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH WHERE M_TREE_ID=? AND M_TARGET_ID=? AND M_TARGET_TYPE=? ").toString());
				for (Iterator it1 = auths.iterator(); it1.hasNext();) {
					// A fresh statement is prepared for each grant and closed at the end of the
					// iteration. Setting the variable to null afterwards keeps the finally block
					// from closing it a second time.
					stmt2 = conn.prepareStatement(sql2.toString());
					ProcessTmplAuth auth = (ProcessTmplAuth) it1.next();
					int index = 0;
					// The binding order follows sql2: target id, target type, then each child id,
					// for 2 + children placeholders.
					stmt2.setString(++index, auth.getTargetId());
					stmt2.setInt(++index, auth.getTargetType());
					for (Iterator it2 = subIds.iterator(); it2.hasNext();) {
						stmt2.setString(++index, it2.next().toString());
					}
					rs2 = stmt2.executeQuery();
					int count = 0;
					while (rs2.next()) {
						count = rs2.getInt(1);
					}
					if (count == 0) {
						stmt3 = conn.prepareStatement(sql3.toString());
						stmt3.setString(1, processTmplId);
						stmt3.setString(2, auth.getTargetId());
						stmt3.setInt(3, auth.getTargetType());
						stmt3.executeUpdate();
						stmt3.close();
						stmt3 = null;
					}
					stmt2.close();
					stmt2 = null;
				}
			}
			// 删除当前节点上的这些授权
			StringBuffer sql2 = new StringBuffer();
			sql2.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH WHERE M_TREE_ID=? ").toString());
			int i = 0;
			// The closing parenthesis is added after the last pair. Two grants give " AND ( (
			// M_TARGET_ID=? AND M_TARGET_TYPE=? )  OR ( M_TARGET_ID=? AND M_TARGET_TYPE=? )  ) ",
			// for 1 + 2 × grants placeholders.
			for (i = 0; i < auths.size(); i++) {
				if (i == 0) {
					sql2.append(" AND ( ( M_TARGET_ID=? AND M_TARGET_TYPE=? ) ");
				} else {
					sql2.append(" OR ( M_TARGET_ID=? AND M_TARGET_TYPE=? ) ");
				}
				if (i == (auths.size() - 1)) {
					sql2.append(" ) ");
				}
			}
			stmt2 = conn.prepareStatement(sql2.toString());
			i = 0;
			stmt2.setString(++i, processTmplId);
			for (Iterator it = auths.iterator(); it.hasNext();) {
				ProcessTmplAuth auth = (ProcessTmplAuth) it.next();
				stmt2.setString(++i, auth.getTargetId());
				stmt2.setInt(++i, auth.getTargetType());
			}
			// The node id alone makes i at least 1, so this DELETE always runs once the guard at
			// the top has passed.
			if (i > 0) {
				stmt2.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable delete ProcessTmplAuth .processTmplId: ").append(processTmplId).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable delete ProcessTmplAuth .processTmplId# ").append(processTmplId).toString());
		} finally {
			try {
				if (rs2 != null) {
					rs2.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
				if (stmt3 != null) {
					stmt3.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Removes the listed grants from every listed node in one DELETE, without inspecting children.
	 * Each node contributes a group "(M_TREE_ID=? AND ((target) OR (target)...))", and the groups
	 * are joined by OR. Two nodes with three grants need 2 × (1 + 2 × 3) = 14 placeholders.
	 */
	public void deleteProcessTmplAuth(List processTmplIds, List auths, Connection conn) throws ProcessTmplException {
		if (processTmplIds == null || processTmplIds.size() == 0 || auths == null || auths.size() == 0) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ProcessTmplAuth . processTmplIds#").append(processTmplIds.toString()).toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH ").toString());
			int index = 0, j = 0;
			for (j = 0; j < processTmplIds.size(); j++) {
				if (j == 0) {
					sql.append(" WHERE (M_TREE_ID=? ");
				} else {
					sql.append(" OR ( M_TREE_ID=? ");
				}
				for (int i = 0; i < auths.size(); i++) {
					if (i == 0) {
						sql.append(" AND ( ( M_TARGET_ID=? AND M_TARGET_TYPE=? ) ");
					} else {
						sql.append(" OR ( M_TARGET_ID=? AND M_TARGET_TYPE=? ) ");
					}
				}
				sql.append(" ) )");
			}
			stmt = conn.prepareStatement(sql.toString());
			// The nested loops bind in the same nesting as the text: a node id, then that node's
			// target id and type pairs, repeated for each node.
			for (Iterator it = processTmplIds.iterator(); it.hasNext();) {
				stmt.setString(++index, it.next().toString());
				for (Iterator it2 = auths.iterator(); it2.hasNext();) {
					ProcessTmplAuth auth = (ProcessTmplAuth) it2.next();
					stmt.setString(++index, auth.getTargetId());
					stmt.setInt(++index, auth.getTargetType());
				}
			}
			// index is always positive here because both lists are non-empty.
			if (index > 0) {
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to delete ProcessTmplAuth . processTmplIds#").append(processTmplIds.toString()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable to delete ProcessTmplAuth . processTmplIds#").append(processTmplIds.toString()).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Inserts one grant row exactly as given, including its M_ID, which the caller must supply. No
	 * duplicate check is made here; isExistProcessTmplAuth answers that for a node, target and
	 * type. A null auth returns without work.
	 */
	public void createProcessTmplAuth(ProcessTmplAuth auth, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug("create new ProcessTmplAuth ");
		}
		if (auth == null) {
			return;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" INSERT INTO ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH").toString());
			sql.append("(M_ID,M_TARGET_ID,M_TARGET_NAME,M_TARGET_TYPE,M_AUTH_TYPE,M_TREE_ID) ");
			sql.append(" VALUES(?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			stmt.setString(++i, auth.getId());
			stmt.setString(++i, auth.getTargetId());
			stmt.setString(++i, auth.getTargetName());
			stmt.setInt(++i, auth.getTargetType());
			stmt.setInt(++i, auth.getAuthType());
			stmt.setString(++i, auth.getTreeId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to create new ProcessTmplAuth #").append(auth.getTargetName()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable to create new ProcessTmplAuth #").append(auth.getTargetName()).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}

	}

	/**
	 * True when at least one WF_TMPL_PROCESS_TREE_AUTH row matches the node, target id and target
	 * type. A null or blank node or target id yields false without a query.
	 */
	public boolean isExistProcessTmplAuth(String processTmplId, String targetId, int targetType, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("count ProcessTmplAuth . processTmplId: #").append(processTmplId).append(" targetId: #").append(targetId).append(" targetType: #").append(targetType).toString());
		}
		if (processTmplId == null || processTmplId.trim().length() == 0 || targetId == null || targetId.trim().length() == 0) {
			return false;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH WHERE M_TARGET_ID=? AND M_TREE_ID=? AND M_TARGET_TYPE=? ").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, targetId);
			stmt.setString(2, processTmplId);
			stmt.setInt(3, targetType);
			rs = stmt.executeQuery();
			int count = 0;
			while (rs.next()) {
				count = rs.getInt(1);
			}
			if (count > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable count ProcessTmplAuth . processTmplId: #").append(processTmplId).append(" targetId: #").append(targetId).append(" targetType: #").append(targetType).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable count ProcessTmplAuth . processTmplId: #").append(processTmplId).append(" targetId: #").append(targetId).append(" targetType: #").append(targetType).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Tells whether a process id is already used by a node other than processTmplId. Passing the
	 * node being edited excludes its own row, so a node keeping its process id is not reported.
	 * With a null or blank processTmplId every row is counted, as when checking a new node. A
	 * blank processId returns false.
	 */
	public boolean isExistProcessDID(String processTmplId, String processId, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("count ProcessDID . processDID: #").append(processId).append(" processTmplId: #").append(processTmplId).toString());
		}
		if (processId == null || processId.trim().length() == 0) {
			return false;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_PROCESS_ID=? ").toString());
			// The "M_ID!=?" clause and its binding are guarded by the same test, keeping the
			// placeholder count equal to the number of bindings.
			if (processTmplId != null && processTmplId.trim().length() > 0) {
				sql.append(" AND M_ID!=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processId);
			if (processTmplId != null && processTmplId.trim().length() > 0) {
				stmt.setString(2, processTmplId);
			}
			rs = stmt.executeQuery();
			int count = 0;
			while (rs.next()) {
				count = rs.getInt(1);
			}
			if (count > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable count ProcessDID . processDID: #").append(processId).append("processTmplId: #").append(processTmplId).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable count ProcessDID . processDID: #").append(processId).append("processTmplId: #").append(processTmplId).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Returns every row with M_TYPE 0 in the whole tree, unordered. M_PROCESS_ID is not selected,
	 * so process ids stay as ProcessCatalog's constructor set them.
	 */
	public List getAllProcessTmplCatalog(Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug("Get All ProcessTmplCatalog. ");
		}
		List allCatalogs = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_ID,M_NAME,M_DESC,M_TYPE,M_INDEX,M_PARENT_ID,M_IS_PUBLIC FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_TYPE=? ").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setInt(1, 0);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProcessCatalog processTmpl = new ProcessCatalog();
				int j = 0;
				String id = rs.getString(++j);
				String name = rs.getString(++j);
				String desc = rs.getString(++j);
				int type = rs.getInt(++j);
				int index = rs.getInt(++j);
				String parentId = rs.getString(++j);
				int isPublic = rs.getInt(++j);

				processTmpl.setId(id);
				processTmpl.setName(name);
				processTmpl.setDesc(desc);
				processTmpl.setType(type);
				processTmpl.setIndex(index);
				processTmpl.setParentId(parentId);
				processTmpl.setPublic(isPublic == 1);
				allCatalogs.add(processTmpl);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable Get All ProcessTmplCatalog. ", e);
			throw new ProcessTmplException("Unable Get All ProcessTmplCatalog. ");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return allCatalogs;
	}

	/**
	 * Returns the position a new child of processTmplId would get: MAX(M_INDEX) of its children
	 * plus one. Children at 1 to 4 give 5. A childless node gives 1, because MAX over no rows is
	 * NULL and getInt reads it as 0. A null or blank id returns 0 without a query. The value is
	 * only computed, not written.
	 */
	public int getNewProcessTmplIndex(String processTmplId, Connection conn) throws ProcessTmplException {
		int newIndex = 0;
		if (processTmplId == null || processTmplId.trim().length() == 0) {
			return newIndex;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Get new index of ProcessTmplCatalog. processTmplId#").append(processTmplId).toString());

		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT MAX(M_INDEX) FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_PARENT_ID=? ").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processTmplId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				newIndex = rs.getInt(1) + 1;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable Get new index of ProcessTmplCatalog. processTmplId#").append(processTmplId).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable Get new index of ProcessTmplCatalog. processTmplId#").append(processTmplId).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return newIndex;
	}

	/**
	 * Deletes every WF_TMPL_PROCESS_TREE_AUTH row of the listed nodes, whatever the target. An
	 * empty or null list returns without a query.
	 */
	public void deleteProcessTmplAuthByTmplIds(List processTmplIds, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ProcessTmplAuth . processTmplIds: #").append(processTmplIds).toString());
		}
		if (processTmplIds == null || processTmplIds.size() == 0) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE_AUTH ").toString());
			int i = 0, size = processTmplIds.size();
			for (i = 0; i < size; i++) {
				if (i == 0) {
					sql.append(" WHERE M_TREE_ID=? ");
				} else {
					sql.append(" OR M_TREE_ID=? ");
				}
			}
			stmt = conn.prepareStatement(sql.toString());
			i = 0;
			for (Iterator it = processTmplIds.iterator(); it.hasNext();) {
				stmt.setString(++i, it.next().toString());
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable delete ProcessTmplAuth .processTmplIds: ").append(processTmplIds).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable delete ProcessTmplAuth .processTmplIds# ").append(processTmplIds).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Designer-grant counterpart of queryProcessTmplAuth. It reads WF_DESIGNER_PROCESS_TREE_AUTH
	 * and returns DesignerAuth objects, with filter and sortFilter inserted as SQL text in the
	 * same way.
	 */
	public List queryDesignerAuth(String processTmplId, String filter, String sortFilter, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Query DesignerAuth Of ProcessTmpl by  parameter # processTmplId:").append(processTmplId).append(", filter is:").append(filter).append(" ,sortFilter is: ").append(sortFilter).toString());
		}
		List auths = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_ID,M_TARGET_ID,M_TARGET_NAME,M_TARGET_TYPE,M_AUTH_TYPE,M_TREE_ID FROM ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH WHERE M_TREE_ID=? ").toString());
			if (filter != null && filter.trim().length() != 0) {
				sql.append(" AND (");
				sql.append(filter);
				sql.append(") ");
			}
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				sql.append(sortFilter);
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processTmplId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DesignerAuth auth = new DesignerAuth();
				auth.setId(rs.getString(1));
				auth.setTargetId(rs.getString(2));
				auth.setTargetName(rs.getString(3));
				auth.setTargetType(rs.getInt(4));
				auth.setAuthType(rs.getInt(5));
				auth.setTreeId(rs.getString(6));
				auths.add(auth);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable Query DesignerAuth Of ProcessTmpl by  parameter # processTmplId:").append(processTmplId).append(", filter is:").append(filter).append(" ,sortFilter is: ").append(sortFilter).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable Query DesignerAuth Of ProcessTmpl by  parameter # processTmplId:").append(processTmplId).append(", filter is:").append(filter).append(" ,sortFilter is: ").append(sortFilter).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return auths;
	}

	/**
	 * Designer-grant counterpart of isExistProcessTmplAuth, checked against
	 * WF_DESIGNER_PROCESS_TREE_AUTH with the same blank-argument rule.
	 */
	public boolean isExistDesignerAuth(String processTmplId, String targetId, int targetType, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("count DesignerAuth . processTmplId: #").append(processTmplId).append(" targetId: #").append(targetId).append(" targetType: #").append(targetType).toString());
		}
		if (processTmplId == null || processTmplId.trim().length() == 0 || targetId == null || targetId.trim().length() == 0) {
			return false;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH WHERE M_TARGET_ID=? AND M_TREE_ID=? AND M_TARGET_TYPE=? ").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, targetId);
			stmt.setString(2, processTmplId);
			stmt.setInt(3, targetType);
			rs = stmt.executeQuery();
			int count = 0;
			while (rs.next()) {
				count = rs.getInt(1);
			}
			if (count > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable count DesignerAuth . processTmplId: #").append(processTmplId).append(" targetId: #").append(targetId).append(" targetType: #").append(targetType).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable count DesignerAuth . processTmplId: #").append(processTmplId).append(" targetId: #").append(targetId).append(" targetType: #").append(targetType).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Inserts one designer grant as given, including its caller-supplied M_ID; isExistDesignerAuth
	 * is the matching duplicate check.
	 */
	public void createDesignerAuth(DesignerAuth auth, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug("create new DesignerAuth ");
		}
		if (auth == null) {
			return;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" INSERT INTO ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH").toString());
			sql.append("(M_ID,M_TARGET_ID,M_TARGET_NAME,M_TARGET_TYPE,M_AUTH_TYPE,M_TREE_ID) ");
			sql.append(" VALUES(?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			stmt.setString(++i, auth.getId());
			stmt.setString(++i, auth.getTargetId());
			stmt.setString(++i, auth.getTargetName());
			stmt.setInt(++i, auth.getTargetType());
			stmt.setInt(++i, auth.getAuthType());
			stmt.setString(++i, auth.getTreeId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to create new DesignerAuth #").append(auth.getTargetName()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable to create new DesignerAuth #").append(auth.getTargetName()).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}

	}

	/**
	 * Designer-grant counterpart of getProcessTmplAuthsByAuthIds, with the same construction that
	 * puts WHERE only on the first predicate.
	 */
	public List getDesignerAuthsByAuthIds(List authIds, Connection conn) throws ProcessTmplException {
		List auths = new ArrayList();
		if (authIds == null || authIds.size() == 0) {
			return auths;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get DesignerAuth by authIds . processId: ").append(authIds.toString()).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_ID,M_TARGET_ID,M_TARGET_NAME,M_TARGET_TYPE,M_AUTH_TYPE,M_TREE_ID FROM ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH ").toString());
			int i = 0, k = authIds.size();
			for (i = 0; i < k; i++) {
				if (i == 0) {
					sql.append(" WHERE M_ID=? ");
				} else {
					sql.append(" OR M_ID=? ");
				}
			}
			stmt = conn.prepareStatement(sql.toString());
			i = 0;
			for (Iterator it = authIds.iterator(); it.hasNext();) {
				stmt.setString(++i, it.next().toString());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DesignerAuth auth = new DesignerAuth();
				auth.setId(rs.getString(1));
				auth.setTargetId(rs.getString(2));
				auth.setTargetName(rs.getString(3));
				auth.setTargetType(rs.getInt(4));
				auth.setAuthType(rs.getInt(5));
				auth.setTreeId(rs.getString(6));
				auths.add(auth);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable get DesignerAuth by authIds . processId: ").append(authIds.toString()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable get DesignerAuth by authIds . processId: ").append(authIds.toString()).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return auths;
	}

	/**
	 * Designer-grant counterpart of deleteProcessTmplAuth(String, List). Children are still read
	 * from WF_TMPL_PROCESS_TREE, while the count and both deletes use
	 * WF_DESIGNER_PROCESS_TREE_AUTH.
	 */
	public void deleteDesignerAuth(String processTmplId, List auths, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete DesignerAuth . processTmpl: #").append(processTmplId).toString());
		}
		if (processTmplId == null || "root".equals(processTmplId) || processTmplId.trim().length() == 0 || auths == null || auths.size() == 0) {
			return;
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		try {
			// 查询树里面的子节点
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_ID FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_PARENT_ID=? AND M_TYPE=?").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processTmplId);
			stmt.setInt(2, 0);
			rs = stmt.executeQuery();
			List subIds = new ArrayList();
			while (rs.next()) {
				subIds.add(rs.getString(1));
			}
			// 如果存在子节点
			if (subIds != null && subIds.size() > 0) {
				// 剔除子节点中拥有授权的节点,在子树中不存在其他子树的授权节点才删除
				int size = subIds.size();
				StringBuffer condition = new StringBuffer();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						condition.append(" ( M_TREE_ID=? ");
					} else {
						condition.append(" OR M_TREE_ID=? ");
					}
				}
				condition.append(" ) ");
				StringBuffer sql2 = new StringBuffer();
				sql2.append(new StringBuilder("SELECT COUNT(*) FROM ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH WHERE ").toString());
				sql2.append(" M_TARGET_ID=? AND M_TARGET_TYPE=? AND ");
				sql2.append(condition.toString());

				StringBuffer sql3 = new StringBuffer();
				sql3.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH WHERE M_TREE_ID=? AND M_TARGET_ID=? AND M_TARGET_TYPE=? ").toString());
				for (Iterator it1 = auths.iterator(); it1.hasNext();) {
					stmt2 = conn.prepareStatement(sql2.toString());
					// A ProcessTmplAuth element here raises ClassCastException, which the
					// SQLException catch does not intercept.
					DesignerAuth auth = (DesignerAuth) it1.next();
					int index = 0;
					stmt2.setString(++index, auth.getTargetId());
					stmt2.setInt(++index, auth.getTargetType());
					for (Iterator it2 = subIds.iterator(); it2.hasNext();) {
						stmt2.setString(++index, it2.next().toString());
					}
					rs2 = stmt2.executeQuery();
					int count = 0;
					while (rs2.next()) {
						count = rs2.getInt(1);
					}
					if (count == 0) {
						stmt3 = conn.prepareStatement(sql3.toString());
						stmt3.setString(1, processTmplId);
						stmt3.setString(2, auth.getTargetId());
						stmt3.setInt(3, auth.getTargetType());
						stmt3.executeUpdate();
						stmt3.close();
						stmt3 = null;
					}
					stmt2.close();
					stmt2 = null;
				}
			}
			// 删除当前节点上的这些授权
			StringBuffer sql2 = new StringBuffer();
			sql2.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH WHERE M_TREE_ID=? ").toString());
			int i = 0;
			for (i = 0; i < auths.size(); i++) {
				if (i == 0) {
					sql2.append(" AND ( ( M_TARGET_ID=? AND M_TARGET_TYPE=? ) ");
				} else {
					sql2.append(" OR ( M_TARGET_ID=? AND M_TARGET_TYPE=? ) ");
				}
				if (i == (auths.size() - 1)) {
					sql2.append(" ) ");
				}
			}
			stmt2 = conn.prepareStatement(sql2.toString());
			i = 0;
			stmt2.setString(++i, processTmplId);
			for (Iterator it = auths.iterator(); it.hasNext();) {
				DesignerAuth auth = (DesignerAuth) it.next();
				stmt2.setString(++i, auth.getTargetId());
				stmt2.setInt(++i, auth.getTargetType());
			}
			if (i > 0) {
				stmt2.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable delete DesignerAuth .processTmplId: ").append(processTmplId).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable delete DesignerAuth .processTmplId# ").append(processTmplId).toString());
		} finally {
			try {
				if (rs2 != null) {
					rs2.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
				if (stmt3 != null) {
					stmt3.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Lists every designer grant on one node. A null or blank id returns an empty list without a
	 * query.
	 */
	public List getDesignerAuthsByProcessTmplId(String processTmplId, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get DesignerAuth by processTmplId . processId: ").append(processTmplId).toString());
		}
		List auths = new ArrayList();
		if (processTmplId == null || processTmplId.trim().length() == 0) {
			return auths;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT M_ID,M_TARGET_ID,M_TARGET_NAME,M_TARGET_TYPE,M_AUTH_TYPE,M_TREE_ID FROM ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH WHERE M_TREE_ID=? ").toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processTmplId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DesignerAuth auth = new DesignerAuth();
				auth.setId(rs.getString(1));
				auth.setTargetId(rs.getString(2));
				auth.setTargetName(rs.getString(3));
				auth.setTargetType(rs.getInt(4));
				auth.setAuthType(rs.getInt(5));
				auth.setTreeId(rs.getString(6));
				auths.add(auth);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable get DesignerAuth by processTmplId. processTmplId#").append(processTmplId).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable get DesignerAuth by processTmplId. processTmplId#").append(processTmplId).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return auths;
	}

	/**
	 * Deletes every designer grant of the listed nodes in one OR-chained statement; grants in
	 * WF_TMPL_PROCESS_TREE_AUTH are untouched.
	 */
	public void deleteDesignerAuthByTmplIds(List processTmplIds, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete DesignerAuth . processTmplIds: #").append(processTmplIds).toString());
		}
		if (processTmplIds == null || processTmplIds.size() == 0) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH ").toString());
			int i = 0, size = processTmplIds.size();
			for (i = 0; i < size; i++) {
				if (i == 0) {
					sql.append(" WHERE M_TREE_ID=? ");
				} else {
					sql.append(" OR M_TREE_ID=? ");
				}
			}
			stmt = conn.prepareStatement(sql.toString());
			i = 0;
			for (Iterator it = processTmplIds.iterator(); it.hasNext();) {
				stmt.setString(++i, it.next().toString());
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable delete DesignerAuth .processTmplIds: ").append(processTmplIds).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable delete DesignerAuth .processTmplIds# ").append(processTmplIds).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

	/**
	 * Designer-grant counterpart of getAllSubProcTmplsOfAuth, checked against
	 * WF_DESIGNER_PROCESS_TREE_AUTH. It applies the same visibility rule: public, or granted to
	 * the user as type 1, to a role as type 0 or to a department as type 2. Results come in the
	 * same order.
	 */
	public List getAllSubProcTmplsOfDesignerAuth(String processTmplId, String userId, List roleIds, List depIds, Connection conn) throws ProcessTmplException {
		List processTmpls = new ArrayList();
		if (log.isDebugEnabled()) {
			log.debug(
					new StringBuilder("get all processTmpl by Designerauth . parentId: ").append(processTmplId).append(". userId: ").append(userId).append(". roleIds: ").append(roleIds).toString());
		}
		if (processTmplId == null || processTmplId.length() == 0) {
			return processTmpls;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT PROC.M_ID,PROC.M_NAME,PROC.M_DESC,PROC.M_TYPE,PROC.M_INDEX,PROC.M_PROCESS_ID,PROC.M_PARENT_ID,PROC.M_IS_PUBLIC ");
			sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE PROC WHERE PROC.M_PARENT_ID=? AND ( (PROC.M_IS_PUBLIC=1) OR ").toString());
			sql.append(new StringBuilder(" PROC.M_ID IN ( SELECT AUTH.M_TREE_ID FROM ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH AUTH WHERE PROC.M_ID=AUTH.M_TREE_ID AND ").toString());
			sql.append("( (AUTH.M_TARGET_ID=? AND AUTH.M_TARGET_TYPE=1) ");
			// 角色
			if (roleIds != null && roleIds.size() > 0) {
				int i = 0, k = roleIds.size();
				for (i = 0; i < k; i++) {
					if (i == 0) {
						sql.append(" OR (AUTH.M_TARGET_TYPE=0 AND (AUTH.M_TARGET_ID=? ");
					} else {
						sql.append(" OR ");
						sql.append(" AUTH.M_TARGET_ID=? ");
					}
				}
				sql.append("))");
			}
			// 部门
			if (depIds != null && depIds.size() > 0) {
				int i = 0, k = depIds.size();
				for (i = 0; i < k; i++) {
					if (i == 0) {
						sql.append(" OR (AUTH.M_TARGET_TYPE=2 AND (AUTH.M_TARGET_ID=? ");
					} else {
						sql.append(" OR ");
						sql.append(" AUTH.M_TARGET_ID=? ");
					}
				}
				sql.append("))");
			}
			sql.append("))) ");
			sql.append(" ORDER BY PROC.M_INDEX ASC");
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			stmt.setString(++i, processTmplId);
			stmt.setString(++i, userId);
			// Binding tests both null and size, the same conditions used when the SQL groups were
			// written, so the placeholders and values stay equal in number.
			if (roleIds != null && roleIds.size() > 0) {
				for (Iterator iter = roleIds.iterator(); iter.hasNext();) {
					String roleId = (String) iter.next();
					stmt.setString(++i, roleId);
				}
			}
			if (depIds != null && depIds.size() > 0) {
				for (Iterator iter = depIds.iterator(); iter.hasNext();) {
					String depId = (String) iter.next();
					stmt.setString(++i, depId);
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProcessCatalog processTmpl = new ProcessCatalog();
				i = 0;
				String id = rs.getString(++i);
				String name = rs.getString(++i);
				String desc = rs.getString(++i);
				int type = rs.getInt(++i);
				int index = rs.getInt(++i);
				String processId = rs.getString(++i);
				String parentId = rs.getString(++i);
				int isPublic = rs.getInt(++i);

				processTmpl.setId(id);
				processTmpl.setName(name);
				processTmpl.setDesc(desc);
				processTmpl.setType(type);
				processTmpl.setIndex(index);
				processTmpl.setProcessId(processId);
				processTmpl.setParentId(parentId);
				processTmpl.setPublic(isPublic == 1);
				processTmpls.add(processTmpl);
			}

		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable get processTmpl by Designerauth. parentId:#").append(processTmplId).append(" userId: ").append(userId).append(" roleIds: ").append(roleIds).toString(), e);
			throw new ProcessTmplException(new StringBuilder("get processTmpl by Designerauth. parentId:#").append(processTmplId).append(" userId: ").append(userId).append(" roleIds: ").append(roleIds).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return processTmpls;
	}

	/**
	 * True when a node under the same parent and with the same M_TYPE already has this exact name.
	 * When processTmplId is given, that node is excluded, so keeping its current name is not
	 * reported. A null parentId never matches under SQL equality, so the result is then false. A
	 * blank name returns false without a query.
	 */
	public boolean isExistProcessTmplName(String processTmplId, String parentId, String processTmplName, int type, Connection conn) throws ProcessTmplException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("is exist processTmplName . processTmplName: #").append(processTmplName).toString());
		}
		if (processTmplName == null || processTmplName.trim().length() == 0) {
			return false;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(getSchema()).append("WF_TMPL_PROCESS_TREE WHERE M_NAME=? AND M_PARENT_ID=? AND M_TYPE=? ").toString());
			if (processTmplId != null && processTmplId.trim().length() > 0) {
				sql.append(" AND M_ID!=? ");
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, processTmplName);
			stmt.setString(2, parentId);
			stmt.setInt(3, type);
			if (processTmplId != null && processTmplId.trim().length() > 0) {
				stmt.setString(4, processTmplId);
			}
			rs = stmt.executeQuery();
			int count = 0;
			while (rs.next()) {
				count = rs.getInt(1);
			}
			if (count > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to is exist processTmplName . processTmplName: #").append(processTmplName).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable to is exist processTmplName . processTmplName: #").append(processTmplName).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Designer-grant counterpart of deleteProcessTmplAuth(List, List). One DELETE removes the
	 * listed targets from every listed node, with 1 + 2 × grants placeholders per node.
	 */
	public void deleteDesignerAuth(List processTmplIds, List auths, Connection conn) throws ProcessTmplException {
		if (processTmplIds == null || processTmplIds.size() == 0 || auths == null || auths.size() == 0) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete DesignerAuth . processTmplIds#").append(processTmplIds.toString()).toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder(" DELETE FROM ").append(getSchema()).append("WF_DESIGNER_PROCESS_TREE_AUTH ").toString());
			int index = 0, j = 0;
			for (j = 0; j < processTmplIds.size(); j++) {
				if (j == 0) {
					sql.append(" WHERE (M_TREE_ID=? ");
				} else {
					sql.append(" OR ( M_TREE_ID=? ");
				}
				for (int i = 0; i < auths.size(); i++) {
					if (i == 0) {
						sql.append(" AND ( ( M_TARGET_ID=? AND M_TARGET_TYPE=? ) ");
					} else {
						sql.append(" OR ( M_TARGET_ID=? AND M_TARGET_TYPE=? ) ");
					}
				}
				sql.append(" ) )");
			}
			stmt = conn.prepareStatement(sql.toString());
			for (Iterator it = processTmplIds.iterator(); it.hasNext();) {
				stmt.setString(++index, it.next().toString());
				for (Iterator it2 = auths.iterator(); it2.hasNext();) {
					DesignerAuth auth = (DesignerAuth) it2.next();
					stmt.setString(++index, auth.getTargetId());
					stmt.setInt(++index, auth.getTargetType());
				}
			}
			if (index > 0) {
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to delete DesignerAuth . processTmplIds#").append(processTmplIds.toString()).toString(), e);
			throw new ProcessTmplException(new StringBuilder("Unable to delete DesignerAuth . processTmplIds#").append(processTmplIds.toString()).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new ProcessTmplException(e.getMessage());
			}
		}
	}

}
