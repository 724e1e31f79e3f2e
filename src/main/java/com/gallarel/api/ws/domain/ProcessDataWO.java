/*
 * Adds a piid to DataStructWO's key-value members. clone is overridden so the copy stays a
 * ProcessDataWO and keeps piid, with the member map copied shallowly as in the parent.
 */
package com.gallarel.api.ws.domain;

import java.util.HashMap;

public class ProcessDataWO extends DataStructWO{
	   private String piid;
		public ProcessDataWO() {
			super();
		}

		public String getPiid() {
			return piid;
		}

		public void setPiid(String piid) {
			this.piid = piid;
		}
		
		public Object clone(){
			ProcessDataWO cloneOne=new ProcessDataWO();
			cloneOne.setName(this.getName());
			cloneOne.setStructId(this.getStructId());
			cloneOne.setPiid(this.getPiid());
			cloneOne.setMemberElement((HashMap)(this.memberElements.clone()));		
			return cloneOne;
	    }
}
