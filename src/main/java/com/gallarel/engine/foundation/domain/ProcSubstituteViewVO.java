/*
 * Holds one user's substitute settings for one process. It extends SubstituteItemViewVO and adds
 * two maps of SubstituteItemView, one keyed by activity id and one keyed by block id. Items go in
 * through the add methods and come out through the get methods by id. The DID methods list the ids
 * currently present. The isForProcess flag is set apart from the maps, so a view can flag the
 * whole process and also carry per-activity or per-block items.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.substitute.ProcSubstituteView;
import com.gallarel.api.substitute.SubstituteItemView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProcSubstituteViewVO extends SubstituteItemViewVO implements Serializable,
ProcSubstituteView{
	
	private String userId;
	private String processName;
	private SubstituteItemViewVO processSubstituteItem;
	private HashMap blockSubstituteMap;
	private HashMap activitySubstituteMap;
	private boolean isForProcess;
	
	public	ProcSubstituteViewVO()
	{
		// Both maps are created here, so the add and get methods never meet a null map.
		blockSubstituteMap = new HashMap();
        activitySubstituteMap = new HashMap();
	}
	
	public String getUserId()
	{
		return userId;
	}
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	public String getProcessName()
	{
		return processName;
	}
	public void setProcessName(String name)
	{
		processName = name;
	}
	
    public SubstituteItemView getActSubstituteItem(String adid)
    {
    	// Returns null for an id with no item.
    	return (SubstituteItemView)activitySubstituteMap.get(adid);
    }
    public void addActSubstituteItem(String adid, SubstituteItemView item)
    {
    	// Adding a second item under an adid already present replaces the first.
    	activitySubstituteMap.put(adid, item);
    }
    
    public SubstituteItemView getBlockSubstituteItem(String bdid)
    { return (SubstituteItemView)blockSubstituteMap.get(bdid); }
    public void addBlockSubstituteItem(String bdid, SubstituteItemView item)
    { blockSubstituteMap.put(bdid, item); }
    
    public boolean isSubstituteForProcess()
    { return isForProcess; }
    public void setForProcessFlag(boolean isForProcess)
    { this.isForProcess = isForProcess; }

    
    public List getSubstituteActivityDIDs()
    {
        // Copies the keys into a new list, so changing the list does not touch the map; the order
        // follows HashMap iteration, not the order the items were added.
        List adids = new ArrayList();
        Iterator iter = activitySubstituteMap.keySet().iterator();
        while(iter.hasNext()){
          String adid = (String)iter.next();
          adids.add(adid);
        }
        return adids;
      }
    public List getSubstituteBlockDIDs()
    {
        List bdids = new ArrayList();
        Iterator iter = blockSubstituteMap.keySet().iterator();
        while(iter.hasNext()){
          String bdid = (String)iter.next();
          bdids.add(bdid);
        }
        return bdids;
      }

}
