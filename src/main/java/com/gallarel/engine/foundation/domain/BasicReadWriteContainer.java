/*
 * Makes the read-only container usable as a ReadWriteContainer. clone is overridden so the copy
 * keeps this type, carrying over the name, the struct id and a shallow copy of the member map.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.data.ReadWriteContainer;

import java.io.Serializable;
import java.util.HashMap;

public class BasicReadWriteContainer extends BasicReadOnlyContainer implements
		Serializable, ReadWriteContainer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		BasicReadWriteContainer rwContainer = new BasicReadWriteContainer();
		rwContainer.setName(super.getName());
		rwContainer.setStructId(super.getStructId());
		HashMap cloneMemberElement = (HashMap) super.getMemberElement().clone();
		rwContainer.setMemberElement(cloneMemberElement);

		return rwContainer;
	}
}
