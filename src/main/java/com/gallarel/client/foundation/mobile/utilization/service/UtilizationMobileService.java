/*
 * Declares the lookup of enabled utilization records for one catalog, optionally filtered by name.
 */
package com.gallarel.client.foundation.mobile.utilization.service;

import com.gallarel.form.admin.custom.utilization.model.Utilization;

import java.util.List;

public interface UtilizationMobileService {

	public List<Utilization> getAllUtilizationlist(String catalogId,String searchValue);
}
