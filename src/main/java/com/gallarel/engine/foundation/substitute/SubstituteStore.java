/*
 * Declares the persistence operations for substitute items: create, update, delete one or a list,
 * look up, query and transfer between users. Each runs on a Connection the caller owns. Only the
 * two availability checks declare no MFFoundationException; they answer with a boolean.
 */
package com.gallarel.engine.foundation.substitute;

import com.gallarel.api.substitute.SubstituteItem;
import com.gallarel.api.substitute.SubstituteType;
import com.gallarel.engine.foundation.MFFoundationException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public interface SubstituteStore {
	public void createSubstituteItem(SubstituteItem item, Connection conn) throws MFFoundationException;

	public void updateSubstituteItem(SubstituteItem item, Connection conn) throws MFFoundationException;

	public void deleteSubstituteItem(String itemid, Connection conn) throws MFFoundationException;

	public void deleteSubstituteItems(List itemIds, Connection conn) throws MFFoundationException;

	/**
	 * Returns an IdentityHashMap, which compares keys by reference. Callers must look entries up
	 * with the same key objects the implementation stored.
	 */
	public IdentityHashMap getAllSubstituteViewOfActivity(SubstituteType substituteType, Set userIds, String pdid,
			String adid, Connection conn) throws MFFoundationException;

	/**
	 * filter and orderFilter arrive as plain strings; their format is decided by the
	 * implementation.
	 */
	public List querySubstituteItems(String filter, String orderFilter, Connection conn) throws MFFoundationException;

	public SubstituteItem getSubstituteItem(String itemid, Connection conn) throws MFFoundationException;

	public void transferSubstituteItem(String fromuserid, String touserid, Connection conn)
			throws MFFoundationException;

	/**
	 * The two checks take the same arguments. The id is named oldId, and the time range runs from
	 * startTime to toTime.
	 */
	public boolean checkItemAvailable(String oldId, int type, int scope, String userId, String pdid,
			String adid, Timestamp startTime, Timestamp toTime, Connection conn);

	public boolean checkItemAvailableUpdate(String oldId, int type, int scope, String userId, String pdid,
			String adid, Timestamp startTime, Timestamp toTime, Connection conn);
}
