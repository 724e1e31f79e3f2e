package com.gallarel.office.investigation.common;

import com.gallarel.api.identity.MFUser;

import java.util.Iterator;
import java.util.List;

/**
 * Helpers of the surveys.
 */
public class CommonHelper {

	/**
	 * The departments whose published items the user may see: the user's departments and the
	 * departments above them, separated by ';'. Empty with no user.
	 */
	public static StringBuffer getCondition(MFUser user) {
		StringBuffer condition = new StringBuffer();
		if (user == null) {
			return condition;
		}
		List depIds = user.getTotalDepIds();
		if (depIds == null || depIds.isEmpty()) {
			depIds = user.getDepIds();
		}
		for (Iterator it = depIds == null ? null : depIds.iterator(); it != null && it.hasNext();) {
			Object depId = it.next();
			if (depId == null) {
				continue;
			}
			if (condition.length() > 0) {
				condition.append(';');
			}
			condition.append(depId);
		}
		return condition;
	}
}
