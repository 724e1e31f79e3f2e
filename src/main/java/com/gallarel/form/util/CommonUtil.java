package com.gallarel.form.util;

import com.gallarel.api.identity.MFUser;
import com.gallarel.form.api.MFormContext;

import java.util.List;

/**
 * Helpers of the form platform about the current user.
 */
public class CommonUtil {

	/** the role id of the system administrators */
	public static final String SYSTEM_ADMIN_ROLE = "SysAdmin";

	/** whether the current user holds the system administrators' role; false with no user */
	public static boolean isSystemAdmin() {
		MFUser user = MFormContext.getUser();
		if (user == null) {
			return false;
		}
		List roleIds = user.getTotalRoleIds();
		if (roleIds == null) {
			roleIds = user.getRoleIds();
		}
		return roleIds != null && roleIds.contains(SYSTEM_ADMIN_ROLE);
	}
}
