/*
 * Caches every Function row and every role-function link in static lists shared by all callers.
 * Both lists are reloaded through DataService when a stored last-update time changes. getInstance
 * compares the time read from the database with the time seen on the previous call, and
 * FunctionHelper reads the lists through the getters.
 */
package com.gallarel.client.foundation.function.action;

import com.gallarel.commonservice.data.DataService;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.util.List;

public class FunctionInfoContainer {

	private static Long lastUpdateTime;

	private static List functions;

	private static List<DataObject> roleHasFunctions;

	private static FunctionInfoContainer instance;

	private FunctionInfoContainer() {
	}

	/**
	 * Synchronized so concurrent callers never reload the lists at once. Each call still runs one
	 * database query to read the timestamp.
	 */
	public static synchronized FunctionInfoContainer getInstance() {
		Long timeValue = getLastUpdateDate();
		// reload only when the stored update time changed or nothing has been loaded yet
		if ((((timeValue == null) && (lastUpdateTime == null))
				|| ((timeValue != null) && (lastUpdateTime != null) && (timeValue.longValue() == lastUpdateTime.longValue())))
				&& (functions != null)) {
		} else {
			DataService dataService = (DataService) MFormContext.getService("DataService");
			roleHasFunctions = dataService.queryList("from foundation.function.RoleHasFunction", null);
			String hql = new StringBuilder()
					.append("from foundation.function.Function  order by functionIndex").toString(); //$NON-NLS-1$
			functions = dataService.queryList(hql, null);
			// A new instance is made on reload, but since every field is static, all instances see
			// the same lists.
			instance = new FunctionInfoContainer();
		}
		// Stored after every call, so the next call compares against the latest value read.
		lastUpdateTime = timeValue;
		return instance;
	}

	/**
	 * Reads M_LAST_UPDATE_TIME of the mf_function row whose id is the default department parent
	 * id. It returns null when no value comes back, and Long.valueOf throws when the text is not a
	 * whole number.
	 */
	private static Long getLastUpdateDate() {
		DataService dataService = (DataService) MFormContext.getService("DataService");
		String depRootId = MFSystemProperties.getInstance().getOrganizationTable().getDepParentIdDefault();
		Object lastUpdateTimeObj = dataService.querySqlValue(new StringBuilder().append(
				"select M_LAST_UPDATE_TIME from mf_function where m_function_id='").append(depRootId).append("'")
				.toString(), null, null);

		if (lastUpdateTimeObj != null) {
			return Long.valueOf(new StringBuilder().append(lastUpdateTimeObj).toString());
		}

		return null;
	}

	public List getFunctions() {
		return functions;
	}

	/**
	 * Writes the static field, so the change is seen through every instance until the next reload.
	 */
	public void setFunctions(List functions) {
		this.functions = functions;
	}

	public List<DataObject> getRoleHasFunctions() {
		return roleHasFunctions;
	}

	public void setRoleHasFunctions(List<DataObject> roleHasFunctions) {
		this.roleHasFunctions = roleHasFunctions;
	}
}
