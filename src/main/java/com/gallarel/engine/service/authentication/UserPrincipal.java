package com.gallarel.engine.service.authentication;

import java.io.Serializable;
import java.security.Principal;

/**
 * <p>Title: UserPrincipal</p>
 * <p>File: UserPrincipal.java</p>
 */
public class UserPrincipal
		implements Principal, Serializable
{


	private String name;

	public UserPrincipal(String name)
	{
		// Rejecting null here lets getName, equals and hashCode rely on a non-null name.
		if (name == null)
		{
			throw new IllegalArgumentException("illegal null input");
		} else
		{
			this.name = name;
			return;
		}
	}


	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}

	/**
	 * Return true if the passed object matches the name in this Principal.
	 *
	 */
	public boolean equals(Object object)
	{
		if (object == null)
			return false;
		if (this == object)
			return true;
		if (!(object instanceof UserPrincipal))
		{
			return false;
		} else
		{
			UserPrincipal that = (UserPrincipal) object;
			// Names compare case-sensitively; a UserPrincipal subclass with the same name counts
			// as equal.
			return getName().equals(that.getName());
		}
	}

	/**
	 * Return a hash code for this Principal.
	 *
	 */
	public int hashCode()
	{
		// Built from the same name as equals, so equal principals share a hash code.
		return name.hashCode();
	}


}
