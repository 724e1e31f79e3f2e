/*
 * Declares an owner reference that exposes only an id and a name.
 */
package com.gallarel.api.identity;

public interface MFPotentialOwner
{
	public String getId();
	public String getName();
}
