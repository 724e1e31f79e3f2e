/*
 * Looks up who should act in place of workflow users by calling the Substitute module's
 * GetSubstitutesOfActivity service and keeping only settings whose validity window covers the
 * current time. getSubstitutor returns a single id, taken from the most specific level that
 * applies. getAvailableUserIds runs getInternalAvailableUserIds once on the given users, then
 * again on each new round of substitutors, following chains of substitutes. It records in the
 * caller's substitutorIdMap which original user each final substitutor stands in for.
 */
package com.gallarel.engine.service.substitute;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.substitute.ProcSubstituteView;
import com.gallarel.api.substitute.SubstituteItemView;
import com.gallarel.api.substitute.SubstituteType;
import com.gallarel.api.substitute.SubstituteView;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubstituteHelper 
{
    private static final Log log = LogFactory.getLog("MatrixLogic");
	
	/**
	 * Get the substitutor for the user.
	 * The returned value may be null, in this case, then the userId should be more valid. 
	 * @param type the substitute type
	 * @param userId the user Id
	 * @param pdid the process definition Id
	 * @param bdid the process-block definition Id
	 * @param adid the activity definition Id
	 * @return
	 */
	public static String getSubstitutor(SubstituteType type, String userId, String pdid, String bdid, String adid)
	{
	    // The service takes a set of ids and returns a map keyed by user id, so a one-element set
	    // is sent.
	    ServiceRequest context = new ServiceRequest();
	    context.setModule("Substitute");
	    context.setService("GetSubstitutesOfActivity");
	    Set userIds = new HashSet();
	    userIds.add(userId);
	    context.setInputParameter("type", type);
	    context.setInputParameter("userIds", userIds);
	    context.setInputParameter("pdid", pdid);
	    context.setInputParameter("bdid", bdid);
	    context.setInputParameter("adid", adid);
	    
	    ServiceResponse response = context.send();
	    // A failed service call is treated the same as having no substitute.
	    if (response.isFailed())
	    	return null;
	    
	    SubstituteView substituteView = null;
	    // The result is an IdentityHashMap, so get(userId) would miss an equal but distinct String
	    // key; entries are scanned with equals instead.
	    IdentityHashMap substitutes = (IdentityHashMap)response.getReturnData("Substitutes");
	    if (substitutes != null)
	    {
	    	Iterator iterEntry = substitutes.entrySet().iterator();
	    	while (iterEntry.hasNext())
	    	{
	    		Map.Entry entry = (Map.Entry)iterEntry.next();
	    		String key = (String)entry.getKey();
	    		if ((key != null) && key.equals(userId))
	    		{
	    			substituteView = (SubstituteView)entry.getValue();
	    			break;
	    		}
	    	}
	    }
	    if (substituteView == null)
	    	return null;
	  
	    // One timestamp judges every level. A setting is in force when its from date is null or
	    // not after now, and its to date is null or not before now: from 10:00 to 18:00 passes at
	    // 12:00 and fails at 19:00.
	    Timestamp curTime = new Timestamp(System.currentTimeMillis());
	    // Levels run from most to least specific: activity, then block, then whole process, then
	    // all work; the first one in force with a non-null substitutor wins.
	    if ((pdid != null) && (substituteView.getProcSubstituteItem(pdid) != null))
	    {
	    	ProcSubstituteView procItem = (ProcSubstituteView)substituteView.getProcSubstituteItem(pdid);
	    	if (adid != null)
	    	{
	    		SubstituteItemView itemView = procItem.getActSubstituteItem(adid);
	    		if (itemView != null)
	    	    {
	    			 boolean isForAct =true;
	    			 if (itemView.getValidFromDate()!=null)
	    					if(itemView.getValidFromDate().after(curTime))    	
	    						isForAct = false;
	    			 if (itemView.getValidToDate()!=null)
	    					if(itemView.getValidToDate().before(curTime))    	
	    						isForAct = false;
	    			 if ((isForAct) && (itemView.getSubstitutor() != null))
	    			 {
	    				 return itemView.getSubstitutor();
	    			 }
	    	    } 
	    	}
	    	
	    	if (bdid != null)
	    	{
	    		SubstituteItemView itemView = procItem.getBlockSubstituteItem(bdid);
	    		if (itemView != null)
	    	    {
	    			 boolean isForBlock =true;
	    			 if (itemView.getValidFromDate()!=null)
    					if(itemView.getValidFromDate().after(curTime))    	
    						isForBlock = false;
	    			 if (itemView.getValidToDate()!=null)
	    					if(itemView.getValidToDate().before(curTime))    	
	    						isForBlock = false;
	    			 if ((isForBlock) && (itemView.getSubstitutor() != null))
	    			 {
	    				 return itemView.getSubstitutor();
	    			 }
	    	    } 
	    	}
	    	
	    	// The process-wide setting counts only when it is flagged as substituting for the
	    	// whole process.
	    	if (procItem.isSubstituteForProcess())
	    	{
	    		  boolean isForProc =true;
	  			 if (procItem.getValidFromDate()!=null)
						if(procItem.getValidFromDate().after(curTime))    	
							isForProc = false;
	  			 if (procItem.getValidToDate()!=null)
						if(procItem.getValidToDate().before(curTime))    	
							isForProc = false;
	  			 if ((isForProc) && (procItem.getSubstitutor() != null))
				 {
					 return procItem.getSubstitutor();
				 }
	    	}
	    	
	    	
	    }
	    
	    if (substituteView.isSubstituteForAll())
	    {
	    	 boolean isForAll =true;
   			 if (substituteView.getValidFromDate()!=null)
					if(substituteView.getValidFromDate().after(curTime))    	
						isForAll = false;
   			if (substituteView.getValidToDate()!=null)
				if(substituteView.getValidToDate().before(curTime))    	
					isForAll = false;
   			if ((isForAll) && (substituteView.getSubstitutor() != null))
		 	{
			  return substituteView.getSubstitutor();
		 	}
	    }
	    
	    // When no setting is in force, the caller keeps the user itself.
	    return null;
	}
	
	
	/**
	 * Return the availible userId from the input userIds. 
	 * If not availible, then search the substitutor for these useIds, for the available user id, 
	 * mapping the userID and the substitutor id in the returned idMap
	 * @param type
	 * @param user
	 * @param users
	 * @param pdid
	 * @param adid
	 * @param substitutorIdMap: need pass a object to it
	 */
	public static Set getAvailableUserIds(SubstituteType type, MFUser user, Set users, String pdid, String adid,IdentityHashMap substitutorIdMap)
	{
		log.debug("getAvailableUserIds been called, the users is:" + users + ", the substitutorIdMap is:" + substitutorIdMap);
		
		// The first pass keeps users with no substitute in force and puts user-to-substitutor
		// pairs for the rest into substitutorIdMap.
		Set availableUsers = getInternalAvailableUserIds(type,user, users, pdid, adid, substitutorIdMap,true);
		if ((substitutorIdMap == null) || (substitutorIdMap.size() == 0))
		  return availableUsers;
		
		IdentityHashMap substituteIdMap2 = new IdentityHashMap();
		substituteIdMap2.putAll(substitutorIdMap);
		
		// The substitutors found so far form the first frontier, in order and without duplicates.
		Set substitutorIds = new LinkedHashSet();
		substitutorIds.addAll(substituteIdMap2.values());
		// Example: u1 is substituted by u2, and u2 by u3. The first pass leaves {u1=u2}. The next
		// round rewrites this to {u1=u3} and queries u3. The loop stops because u3 has no
		// substitute.
		while ((substitutorIds != null) && (substitutorIds.size() > 0))
		{
		  IdentityHashMap substituteIdMap3 = new IdentityHashMap();
		  // With isFirst false, a frontier member becomes available only if it is named as its own
		  // substitutor.
		  Set availableUsers2 = getInternalAvailableUserIds(type,user,substitutorIds, pdid, adid, substituteIdMap3, false);
		  availableUsers.addAll(availableUsers2);
		  
		  substitutorIds = new LinkedHashSet();
		  Iterator iter = substituteIdMap3.keySet().iterator();
		  while (iter.hasNext())
		  {
			  String id = (String)iter.next();
			  String value = (String)substituteIdMap3.get(id);
			  
			  // Ids that are already available, or already appear as a key or value in
			  // substitutorIdMap, are not followed again, so the walk does not revisit users.
			  if ((availableUsers.contains(value)) || (substitutorIdMap.keySet().contains(value)) || (substitutorIdMap.values().contains(value)) )
				  continue;
			  
			  // Finds the original user whose current substitutor is id; only the first matching
			  // key is taken.
			  String orignalId = null;
			  Iterator iter2 = substitutorIdMap.keySet().iterator();
			  while (iter2.hasNext())
			  {
				  String key = (String)iter2.next();
				  String value2 = (String)substitutorIdMap.get(key);
				  if (value2.equals(id))
				  {
					  orignalId = key;
					  break;
				  }
			  }
			  // orignalId is the key instance taken from substitutorIdMap, so this identity-keyed
			  // put replaces that user's substitutor rather than adding an entry.
			  substitutorIdMap.put(orignalId, value);
			  
			  substitutorIds.add(value);
		  }
		}
		
		log.debug("getAvailableUserIds called end, the availableUsers is:" + availableUsers + ", the substitutorIdMap is:" + substitutorIdMap);
		return availableUsers;
	}
	
	/**
	 * Asks for settings for all users in one call and sorts each user either into the returned set
	 * or into substitutorIdMap, which must be non-null. isFirst decides whether users with no
	 * substitute in force count as available. Returns null when the call fails.
	 */
	public static Set getInternalAvailableUserIds(SubstituteType type,MFUser user,  Set users, String pdid, String adid,IdentityHashMap substitutorIdMap,boolean isFirst)
	{
		log.debug("getInternalAvailableUserIds been called, the users is:" + users + ", the substitutorIdMap is:" + substitutorIdMap);
		
		ServiceRequest context = new ServiceRequest();
	    // This request carries the acting user but no block id, so block-level settings play no
	    // part.
	    context.setWFUser(user);
	    context.setModule("Substitute");
	    context.setService("GetSubstitutesOfActivity");
	    context.setInputParameter("type", type);
	    context.setInputParameter("userIds", users);
	    context.setInputParameter("pdid", pdid);
	    context.setInputParameter("adid", adid);
	    
	    ServiceResponse response = context.send();
	    if (response.isFailed())
	    	return null;
	    
	    IdentityHashMap substitutes = (IdentityHashMap)response.getReturnData("Substitutes");
	    log.debug("the substitutes is:" + substitutes);
	    
	    Set availableUsers = new LinkedHashSet();
		
	    if ((users != null) && (users.size() > 0))
		{
			Iterator iter = users.iterator();
			while (iter.hasNext())
			{
				String userId = (String)iter.next();
				
				 boolean hasSubstitutes = false;
				 // Entries are scanned rather than looked up, because keys are compared by
				 // identity.
				 Set entrySet = substitutes.entrySet();
				 Iterator iterEntry = entrySet.iterator();
				 while (iterEntry.hasNext())
				 {
					 Map.Entry entry = (Map.Entry)iterEntry.next();
					 String key = (String)entry.getKey();
					 SubstituteView view = (SubstituteView)entry.getValue();
					 
					 // Keys are compared with equals.
					 if (key.equals(userId))
					 {
						 hasSubstitutes = true;
						 
						 Set substitutors = getSubstitutorFromView(userId, pdid, adid,view );
						 log.debug("the substitutor is:" + substitutors);
						 if ((substitutors != null) && (substitutors.size() > 0))
						 {
							 Iterator iter2 = substitutors.iterator();
							 while (iter2.hasNext())
							 {
								 String substitutor = (String)iter2.next();
								 // A substitutor already recorded for any user is skipped.
								 if (!substitutorIdMap.values().contains(substitutor))
								 {
								    // A user named as its own substitutor stays available instead
								    // of being mapped.
								    if (userId.equals(substitutor))
								    	availableUsers.add(userId);
								    else
								        // a new key instance lets one user map to several substitutors
								        substitutorIdMap.put(new String(userId),substitutor );
								 }
							 }
						 }
						 else
						 {
							 if (isFirst)
							 	availableUsers.add(userId);
						 }
					 }
				 }
				 
				 // Users missing from the result count as available only on the first pass; in
				 // later rounds they simply end a chain.
				 if ((!hasSubstitutes) && (isFirst))
				 {
					 availableUsers.add(userId);
				 }
			}
		}
	    
	    log.debug("getInternalAvailableUserIds called end, the availableUsers is:" + availableUsers);
	    return availableUsers;
	}
	
	/**
	 * Gathers every substitutor in force, not just the first, from the activity, process and
	 * all-work levels. Block settings are not consulted, and a null view gives an empty set.
	 */
	public static Set getSubstitutorFromView(String userId, String pdid, String adid,SubstituteView substituteView )
	{
		log.debug("the userId:" + userId +",pdid:" + pdid + ",adid:" +  adid + ",substituteView:" + substituteView);
		Set ids = new HashSet();
		if (substituteView == null)
	    	return ids;
	  
	    Timestamp curTime = new Timestamp(System.currentTimeMillis());
	    if ((pdid != null) && (substituteView.getProcSubstituteItem(pdid) != null))
	    {
	    	ProcSubstituteView procItem = (ProcSubstituteView)substituteView.getProcSubstituteItem(pdid);
	    	if (adid != null)
	    	{
	    		SubstituteItemView itemView = procItem.getActSubstituteItem(adid);
	    		if (itemView != null)
	    	    {
	    			 boolean isForAct =true;
	    			 if (itemView.getValidFromDate()!=null)
	    					if(itemView.getValidFromDate().after(curTime))    	
	    						isForAct = false;
	    			 if (itemView.getValidToDate()!=null)
	    					if(itemView.getValidToDate().before(curTime))    	
	    						isForAct = false;
	    			 if ((isForAct) && (itemView.getSubstitutor() != null))
	    			 {
	    				 ids.add(itemView.getSubstitutor());
	    			 }
	    	    } 
	    	}
	    	
	    	if (procItem.isSubstituteForProcess())
	    	{
	    		  boolean isForProc =true;
	  			 if (procItem.getValidFromDate()!=null)
						if(procItem.getValidFromDate().after(curTime))    	
							isForProc = false;
	  			 if (procItem.getValidToDate()!=null)
						if(procItem.getValidToDate().before(curTime))    	
							isForProc = false;
	  			 if ((isForProc) && (procItem.getSubstitutor() != null))
				 {
					 ids.add(procItem.getSubstitutor());
				 }
	    	}
	    }
	    
	    if (substituteView.isSubstituteForAll())
	    {
	    	 boolean isForAll =true;
   			 if (substituteView.getValidFromDate()!=null)
					if(substituteView.getValidFromDate().after(curTime))    	
						isForAll = false;
   			if (substituteView.getValidToDate()!=null)
				if(substituteView.getValidToDate().before(curTime))    	
					isForAll = false;
   			if ((isForAll) && (substituteView.getSubstitutor() != null))
		 	{
			  ids.add(substituteView.getSubstitutor());
		 	}
	    }
		
		// The HashSet drops duplicates, so a person named at several levels appears once, and
		// order is not kept.
		return ids;
	}
}
