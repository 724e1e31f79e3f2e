/*
 * Makes a DataStruct usable as a ReadOnlyContainer. clone copies the name and struct id into a new
 * container and gives it a shallow copy of the member map, so the two maps are separate but share
 * their DataElement objects.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.data.ReadOnlyContainer;

import java.io.Serializable;
import java.util.HashMap;

public class BasicReadOnlyContainer extends DataStruct implements Serializable,
		ReadOnlyContainer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		BasicReadOnlyContainer roContainer = new BasicReadOnlyContainer();
		roContainer.setName(super.getName());
		roContainer.setStructId(super.getStructId());
		HashMap cloneMemberElement = (HashMap) super.getMemberElement().clone();
		roContainer.setMemberElement(cloneMemberElement);

		return roContainer;
	}

}
