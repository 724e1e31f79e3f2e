/*
 * Picks the current form user's department id: the org id when the user has several departments
 * and grouping is on, otherwise the first listed one, or null when there is none.
 */
package com.gallarel.engine.service.helper;

import com.gallarel.app.MAppProperties;
import com.gallarel.form.api.MFormContext;

import java.util.List;

public class OrgHelper {
	
	//获得当前用户的部门ID
	public String getDepIdOfUser(){
		String depId = null;
		List depIds = MFormContext.getUser().getDepIds();
		// Several departments with grouping off fall back to the first entry.
		if(depIds.size() > 1){	//多个兼职的情况		
			if(MAppProperties.getInstance().isGroupEnable())
				depId = MFormContext.getUser().getOrgId();
			//否则取第一个部门
			else{
				depId = (String)depIds.get(0);
			}
		}else if(depIds.size() == 1){
			depId = (String)depIds.get(0);
		}
		return depId; 
	}

}
