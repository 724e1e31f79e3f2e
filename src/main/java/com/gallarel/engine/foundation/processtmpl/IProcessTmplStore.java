/*
 * Declares the storage contract for process templates, their catalogs, and two kinds of
 * authorization records: template auths and designer auths. Every operation takes a Connection
 * from the caller, so transaction scope, commit and closing stay outside the store. Failures
 * surface as ProcessTmplException, which extends RuntimeException, so callers are not forced to
 * catch it. ProcessTmplDAO loads one implementation per database type and casts it to this
 * interface. Id collections are raw List values, so the compiler does not check their element
 * types.
 */
package com.gallarel.engine.foundation.processtmpl;

import com.gallarel.engine.foundation.domain.DesignerAuth;
import com.gallarel.engine.foundation.domain.ProcessCatalog;
import com.gallarel.engine.foundation.domain.ProcessTmplAuth;

import java.sql.Connection;
import java.util.List;

public interface IProcessTmplStore {

	public void createProcessTmpl(ProcessCatalog catalog, Connection conn)
			throws ProcessTmplException;

	public ProcessCatalog getProcessTmplByPDID(String processDefId,
			Connection conn) throws ProcessTmplException;

	public void updateIsPublicValue(String processTmplId, boolean isPublic,
			Connection conn) throws ProcessTmplException;

	public ProcessCatalog getProcessTmplById(String processTmplId,
			Connection conn) throws ProcessTmplException;

	public boolean isHasPublicChildrens(String processTmplId, Connection conn)
			throws ProcessTmplException;

	public void updateProcessTmpl(ProcessCatalog tmpl, Connection conn)
			throws ProcessTmplException;

	/**
	 * Takes a list of template ids rather than one id, so a batch removal needs a single call.
	 */
	public void deleteProcessTmpls(List processTmplIds, Connection conn)
			throws ProcessTmplException;

	/**
	 * Feeds deleteRuleByProcessIds: first turn template ids into process ids, then pass that list
	 * on.
	 */
	public List queryProcessIdsByTmplIds(List processTmplIds, Connection conn)
			throws ProcessTmplException;

	public void deleteRuleByProcessIds(List processIds, Connection conn)
			throws ProcessTmplException;

	/**
	 * The int type argument narrows which kind of child entries are collected under the given
	 * catalogs.
	 */
	public List getAllSubProcTmplIdsOfCurProcTmplCatalogs(List catalogIds,
			int type, Connection conn) throws ProcessTmplException;

	public List getAllSubInfos(String catalogId, int type, Connection conn)
			throws ProcessTmplException;

	/**
	 * The user, role and department id lists together describe one caller; the result is limited
	 * to templates reachable under those identities.
	 */
	public List getAllSubProcTmplsOfAuth(String processTmplId, String userId,
			List roleIds, List depIds, Connection conn)
			throws ProcessTmplException;

	/**
	 * Only an id is passed, so the store itself must find the neighbouring entry whose position is
	 * swapped.
	 */
	public void moveUpProcessTmpl(String id, Connection conn)
			throws ProcessTmplException;

	public void moveDownProcessTmpl(String id, Connection conn)
			throws ProcessTmplException;

	public List getProcessTmplAuthsByProcessTmplId(String processTmplId,
			Connection conn) throws ProcessTmplException;

	public List getProcessTmplAuthsByAuthIds(List authIds, Connection conn)
			throws ProcessTmplException;

	/**
	 * This overload removes auths from one template; the list overload that follows applies the
	 * same auth ids across many templates.
	 */
	public void deleteProcessTmplAuth(String processTmplId, List authIds,
			Connection conn) throws ProcessTmplException;

	public void deleteProcessTmplAuth(List processTmplIds, List authIds,
			Connection conn) throws ProcessTmplException;

	public void createProcessTmplAuth(ProcessTmplAuth auth, Connection conn)
			throws ProcessTmplException;

	/**
	 * The template id is passed alongside the process id so a check can be scoped to one template.
	 */
	public boolean isExistProcessDID(String processTmplId, String processId, Connection conn)
			throws ProcessTmplException;

	/**
	 * The id and parentId let a duplicate-name check run within one parent; type separates the
	 * kinds of entry checked.
	 */
	public boolean isExistProcessTmplName(String id, String parentId,
			String name, int type, Connection conn)
			throws ProcessTmplException;

	public boolean isExistProcessTmplAuth(String tmplId, String authId,
			int type, Connection conn) throws ProcessTmplException;

	/**
	 * The filter and sortFilter strings are handed to the store unchanged; their format is set by
	 * each implementation.
	 */
	public List queryProcessTmplAuth(String processTmplId, String filter, String sortFilter,
			Connection conn) throws ProcessTmplException;

	public List getAllProcessTmplCatalog(Connection conn)
			throws ProcessTmplException;

	/**
	 * Returns an int position for a new entry under the given id, used for ordering alongside the
	 * move methods.
	 */
	public int getNewProcessTmplIndex(String id, Connection conn)
			throws ProcessTmplException;

	public void deleteProcessTmplAuthByTmplIds(List processTmplIds,
			Connection conn) throws ProcessTmplException;

	public List queryDesignerAuth(String processTmplId, String filter, String sortFilter,
			Connection conn) throws ProcessTmplException;

	public boolean isExistDesignerAuth(String id, String targetId,
			int targetType, Connection conn) throws ProcessTmplException;

	public void createDesignerAuth(DesignerAuth auth, Connection conn)
			throws ProcessTmplException;

	public List getDesignerAuthsByAuthIds(List authIds, Connection conn)
			throws ProcessTmplException;

	/**
	 * Designer auth removal mirrors template auth removal, with one overload per template and one
	 * per list of templates.
	 */
	public void deleteDesignerAuth(String processTmplId, List authIds, Connection conn)
			throws ProcessTmplException;

	public void deleteDesignerAuthByTmplIds(List processTmplIds, Connection conn)
			throws ProcessTmplException;

	public List getDesignerAuthsByProcessTmplId(String processTmplId,
			Connection conn) throws ProcessTmplException;

	/**
	 * Same identity triple as getAllSubProcTmplsOfAuth, but checked against designer auths instead
	 * of template auths.
	 */
	public List getAllSubProcTmplsOfDesignerAuth(String processTmplId, String userId,
			List roleIds, List depIds, Connection conn)
			throws ProcessTmplException;

	public void deleteDesignerAuth(List processTmplIds, List authIds,
			Connection conn) throws ProcessTmplException;
}
