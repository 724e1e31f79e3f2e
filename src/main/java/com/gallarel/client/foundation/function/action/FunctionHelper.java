/*
 * Builds a tree of the functions the current user may open, for the user or admin logon mode.
 * loadChildrenFunctionByCustom reads the cached function list and role-to-function links from
 * FunctionInfoContainer. It then calls queryFunctionsOnAuthorizedRoles, which collects the
 * authorized function ids and clones a root function. handleFunctionChildren then walks down
 * recursively, using getFunctionChildren to find each node's children by parentId. The
 * query-cached flag in AppContext is switched on while the tree is built and switched off at the
 * end.
 */
package com.gallarel.client.foundation.function.action;

import com.gallarel.api.identity.MFUser;
import com.gallarel.app.api.AppContext;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.util.DataObjectHelper;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FunctionHelper {

	/**
	 * Returns true only when a current user exists and its combined role ids include
	 * "SubSysAdmin". A missing user or an empty role list gives false.
	 */
	private boolean isSubSysAdmin() {
		MFUser user = (MFUser) MFormContext.getUser();
		if (user != null) {
			List roleList = user.getTotalRoleIds();
			if ((roleList != null) && (roleList.size() > 0)) {
				if (roleList.contains("SubSysAdmin")) {
					return true;

				}
			}
		}

		return false;
	}

	/**
	 * Builds a function tree below the business or configuration root,
	 * limited to the functions available for the given logon mode and roles.
	 */
	private DataObject queryFunctionsOnAuthorizedRoles(List<DataObject> functions, List roles, String logonMode) {
		// The cached-query flag set here is reset to false by loadChildrenFunctionByCustom once
		// the tree is built.
		AppContext.setQueryCachedFlag(true);
		DataService ds = getDataService();
		DataObject newRoot = null;
		// A null or blank logon mode leaves newRoot null, as does any mode other than "user" or
		// "admin", so the caller returns an empty list.
		if ((logonMode == null) || (logonMode.trim().length() <= 0)) {

		} else {
			if ("user".equals(logonMode)) {
				AppContext.setQueryCachedFlag(true);
				StringBuffer functionsSB = new StringBuffer();
				FunctionInfoContainer container = FunctionInfoContainer.getInstance();
				List<DataObject> roleHasFunctions = container.getRoleHasFunctions();
				List authorizedFunctionIds = new ArrayList();
				// Joins the role-function links with the supplied functions. A function id is
				// authorized when some link names it and that link's role is among the user's
				// roles. The same id can be added more than once, which only affects the later
				// contains checks.
				for (DataObject o : roleHasFunctions) {
					String roleId = o.getString("roleId");
					for (DataObject function : functions) {
						if (function.getString("functionId").equals(o.getString("functionId"))) {
							if (roles.contains(o.getString("roleId"))) {
								authorizedFunctionIds.add(function.getString("functionId"));
							}
						}
					}
				}
				// Functions flagged isDefault are granted whatever the roles are, and are appended
				// to the authorized ids below.
				List defaultFunctionIds = new ArrayList();
				for (DataObject function : functions) {
					if (function.getBoolean("isDefault")) {
						defaultFunctionIds.add(function.getString("functionId"));

					}
				}
				// With neither authorized nor default ids the result stays null. Otherwise the
				// tree is rooted at the business root.
				if (((authorizedFunctionIds == null) || (authorizedFunctionIds.size() == 0))
						&& ((defaultFunctionIds == null) || (defaultFunctionIds.size() == 0))) {

				} else {
					Iterator it = defaultFunctionIds.iterator();
					while (it.hasNext()) {
						authorizedFunctionIds.add(it.next());
					}
					DataObject rootFunction = ds.load("foundation.function.Function", "bizRoot");
					newRoot = cloneDataObject(rootFunction);
					handleFunctionChildren(functions, newRoot, rootFunction, authorizedFunctionIds);
				}
			} else if ("admin".equals(logonMode)) {
				// Admin mode authorizes every supplied function and builds the tree under the
				// configuration root.
				List authorizedFunctionIds = new ArrayList();
				for (DataObject function : functions) {
					authorizedFunctionIds.add(function.getString("functionId"));
				}

				DataObject rootFunction = ds.load("foundation.function.Function", "configRoot");
				newRoot = cloneDataObject(rootFunction);
				handleFunctionChildren(functions, newRoot, rootFunction, authorizedFunctionIds);
				AppContext.setQueryCachedFlag(false);
			}
		}
		return newRoot;
	}

	/**
	 * Copies only the six listed fields into a fresh Function object. The copy has no parentId,
	 * and it has no children until handleFunctionChildren sets them.
	 */
	private DataObject cloneDataObject(DataObject orignalObj) {
		DataObject newObj = DataObjectHelper.getDataObjectOfEntity("foundation.function.Function");
		newObj.setString("functionId", orignalObj.getString("functionId"));
		newObj.setString("functionName", orignalObj.getString("functionName"));
		newObj.setString("isCatalog", orignalObj.getString("isCatalog"));
		newObj.setString("functionValue", orignalObj.getString("functionValue"));
		newObj.setString("lIconUrl", orignalObj.getString("lIconUrl"));
		newObj.setString("sIconUrl", orignalObj.getString("sIconUrl"));
		return newObj;
	}

	/**
	 * Fills newRoot's "children" with clones of the authorized children of function, recursing
	 * into catalogs. A catalog is kept only when its own id is authorized, so a leaf under an
	 * unauthorized catalog is dropped. An authorized catalog with no children is kept with an
	 * empty list. Example: with catalog A under the root and leaf B under A, the ids {A, B} give
	 * root→A→B, while only {B} gives the root no children.
	 */
	private void handleFunctionChildren(List functions, DataObject newRoot, DataObject function,
			List authorizedFunctionIds) {
		List functionList = new ArrayList();

		if (function.getBoolean("isCatalog")) {
			List children = getFunctionChildren(functions, function.getString("functionId"));
			if ((children == null) || (children.size() <= 0)) {
				newRoot.setList("children", functionList);
			} else {
				for (Object o : children) {
					DataObject childFunction = (DataObject) o;
					if (childFunction != null) {
						if (childFunction.getBoolean("isCatalog")) {

							if (authorizedFunctionIds.contains(childFunction.getString("functionId"))) {
								DataObject newChild = cloneDataObject(childFunction);
								handleFunctionChildren(functions, newChild, childFunction, authorizedFunctionIds);
								functionList.add(newChild);
							}
						} else if (authorizedFunctionIds.contains(childFunction.getString("functionId"))) {
							DataObject newChild = cloneDataObject(childFunction);
							functionList.add(newChild);
						}

					}

				}

				newRoot.setList("children", functionList);
			}
		} else {
			if (authorizedFunctionIds.contains(function.getString("functionId"))) {
				DataObject newChild = cloneDataObject(function);
				functionList.add(newChild);
				newRoot.setList("children", functionList);
			} else {
				newRoot.setList("children", functionList);
			}

		}
	}

	/**
	 * Returns the functions whose parentId equals functionId, in input order. The container loads
	 * that input sorted by functionIndex.
	 */
	private List getFunctionChildren(List functions, String functionId) {
		List list = new ArrayList();
		Iterator iter = functions.iterator();
		while (iter.hasNext()) {
			DataObject function = (DataObject) iter.next();
			if (functionId.equals(function.getString("parentId"))) {
				list.add(function);
			}
		}
		return list;
	}

	private DataService getDataService() {
		DataService dataService = (DataService) MFormContext.getService("DataService");
		return dataService;
	}

	/**
	 * Returns the built root's top-level children. When there is no user or no tree, the list is
	 * empty.
	 */
	public List loadChildrenFunctionByCustom(String logonMode) {
		FunctionInfoContainer container = FunctionInfoContainer.getInstance();
		List<DataObject> totalFunctions = container.getFunctions();
		DataObject functions = null;
		MFUser user = (MFUser) MFormContext.getUser();
		if (user != null) {
			List roles = user.getTotalRoleIds();
			functions = queryFunctionsOnAuthorizedRoles(totalFunctions, roles, logonMode);
		}
		List functionList = new ArrayList();
		if (functions != null) {
			List children = functions.getList("children");
			functionList.addAll(children);
		}
		AppContext.setQueryCachedFlag(false);
		return functionList;
	}
}
