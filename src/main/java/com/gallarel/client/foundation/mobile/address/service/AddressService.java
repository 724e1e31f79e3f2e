/*
 * Paged address-list queries, returned either as a raw Page or as a JSON fragment.
 */
package com.gallarel.client.foundation.mobile.address.service;

import com.gallarel.api.util.Page;

public interface AddressService {
	public Page queryAddress(String filter, String order, int startNum,int pageSize);
	public String queryAddressJson(String filter, String order, int startNum,int pageSize);

}
