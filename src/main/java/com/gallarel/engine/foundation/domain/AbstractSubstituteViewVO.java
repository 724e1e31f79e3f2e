/*
 * Holds one user's substitution setting: who substitutes for userId, the validity window, a
 * for-all flag and items keyed by process name. Items go in through addProcSubstituteItem and come
 * back by name or as a list of the stored names. The other fields are set and read directly, with
 * no checks on the dates or the flag.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.substitute.ProcSubstituteView;
import com.gallarel.api.substitute.SubstituteItemView;
import com.gallarel.api.substitute.SubstituteView;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AbstractSubstituteViewVO implements Serializable,SubstituteView{
	private String substitutor;
	private Timestamp validFrom;
	private Timestamp validTo;
	/**
	 * Raw map from process name to item. A second add under the same name replaces the first, and
	 * looking up an absent name gives null.
	 */
	private HashMap procSubstituteViews=new HashMap();
	private String userId;
	private boolean isForAll;
	@Override
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	@Override
	public String getSubstitutor() {
		return substitutor;
	}
	public void setSubstitutor(String substitutor) {
		this.substitutor = substitutor;
	}
	@Override
	public Timestamp getValidFromDate() {
		return this.validFrom;
	}
	public void setValidFromDate(Timestamp date) {
		this.validFrom=date;
	}
	@Override
	public Timestamp getValidToDate() {
		return this.validTo;
	}
	public void setValidToDate(Timestamp date) {
		this.validTo=date;		
	}
	@Override
	public SubstituteItemView getProcSubstituteItem(String procName) {
		return (SubstituteItemView)this.procSubstituteViews.get(procName);
	}
	@Override
	public void addProcSubstituteItem(String procName,ProcSubstituteView item) {
		this.procSubstituteViews.put(procName,item);
	}
	public boolean isSubstituteForAll() {
		return this.isForAll;
	}
	public void setForAllFlag(boolean forAll) {
		this.isForAll=forAll;
	}
	@Override
	public List getSubstituteProcNames() {
		List names=new ArrayList();
		Iterator iter=this.procSubstituteViews.keySet().iterator();
		while(iter.hasNext()){
			String name=(String)iter.next();
			names.add(name);
		}
		return names;
	}
}
