/*
 * Serializable holder of candidate owner names in a live, replaceable list.
 */
package com.gallarel.api.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PotentialOwners implements Serializable {
	private List users = new ArrayList();

	public List getUsers() {
		return this.users;
	}

	public void setUsers(List users) {
		this.users = users;
	}

	/**
	 * Null, blank and already-present names are skipped; the name is stored untrimmed, so " a" and
	 * "a" both get added.
	 */
	public void addUser(String user) {
		if ((user != null) && (user.trim().length() > 0)
				&& (!this.users.contains(user)))
			this.users.add(user);
	}
}
