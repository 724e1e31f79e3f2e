/*
 * Caches workflow template objects in static Hashtables that every instance shares, and loads them
 * from the TemplateDBStore given by TemplateDAO on a cache miss. Processes, activities,
 * transitions, packages and per-process transition maps are keyed by their own ids. String keys
 * built by joining several ids point to activity ids, transition ids and lists of outgoing
 * transitions. cleanUpMemoryPackage and cleanUpMemoryProcess evict a process's entries by exact id
 * match and by key prefix. The struct and container builders walk a package's type declarations
 * recursively and give each basic member an initial value. The parameter and default-value maps
 * are built once and stored on the cached process or activity objects.
 */
package com.gallarel.engine.foundation.template.memory;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicReadOnlyContainer;
import com.gallarel.engine.foundation.domain.BasicReadWriteContainer;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivityType;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.BasicType;
import com.gallarel.template.object.datafield.DataType;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.datafield.DeclaredType;
import com.gallarel.template.object.datafield.SchemaElement;
import com.gallarel.template.object.datafield.SchemaType;
import com.gallarel.template.object.datafield.TypeDeclaration;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.transition.Transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateMemoryStoreImpl implements TemplateMemoryStore {

	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * Static, so every instance of this class reads and writes the same caches. Hashtable throws
	 * NullPointerException on a null key or value, which is why several lookups below test for
	 * null before storing. This map holds process id to WorkflowProcess and is filled by
	 * getProcessTempl.
	 */
	private static final Hashtable processes = new Hashtable();
	/**
	 * Maps activity id (atid) to Activity; cleanUpMemoryProcess removes entries whose
	 * Activity.getPTID() equals the process id.
	 */
	private static final Hashtable activities = new Hashtable();
	/**
	 * Maps transition id to Transition; cleanUpMemoryProcess removes entries whose getProcessTid()
	 * equals the process id.
	 */
	private static final Hashtable transitions = new Hashtable();
	/**
	 * Maps the joined string ptid+activityDID to the list of transitions leaving that activity;
	 * cleanup finds these entries by key prefix.
	 */
	private static final Hashtable transitionByFroms = new Hashtable();
	/**
	 * Maps package id to Package; the package objects also hold the in and out containers built on
	 * demand for it.
	 */
	private static final Hashtable packages = new Hashtable();
	/**
	 * Maps ptid+adid to the activity's atid, so the two-argument getActivityTempl can reach the
	 * activities cache without a database query.
	 */
	private static final Hashtable atids = new Hashtable();
	/**
	 * Maps ptid+bdid+tdid to a transition id for the three-argument getTransitionTmplById.
	 */
	private static final Hashtable transitionIds = new Hashtable();
	/**
	 * Maps process id to the transition map loaded by getProcessTransitions.
	 */
	private static final Hashtable processTransitions = new Hashtable();

	/**
	 * Drops the cached package, then runs process cleanup with the same id used as the process id,
	 * so any process-level entries keyed by that id are released as well.
	 */
	public void cleanUpMemoryPackage(String pkgtid) throws MFFoundationException{
		try{
			packages.remove(pkgtid);
			cleanUpMemoryProcess(pkgtid);
		}catch(Exception ee){
			// The stack trace is printed and also logged at fatal level, and the new exception
			// carries only the cause's message.
			ee.printStackTrace();
			log.fatal("Unable to cleanUpMemoryPackage ",ee);
			throw new com.gallarel.engine.foundation.MFFoundationException(ee.getMessage());
		}
	}
	
	public void cleanUpMemoryProcess(String ptid) throws MFFoundationException{
		try{
			processes.remove(ptid);
			List releActs = new ArrayList();
			List releTrans = new ArrayList();
			List releTranfroms = new ArrayList();
			processTransitions.remove(ptid);
			// The key set is copied into an ArrayList before iterating. Matching keys are
			// collected first and removed in a second loop, so the Hashtable is never modified
			// while it is being walked.
			Iterator transitionIterator = new ArrayList(transitions.keySet()).iterator();
			while(transitionIterator.hasNext()){
				String transitionKey = (String)transitionIterator.next();
				Transition transition =(Transition)transitions.get(transitionKey);
				// A transition belongs to the process when its own process id equals ptid. A null
				// ptid never gets here, because the Hashtable remove above throws first and the
				// catch wraps that.
				if(ptid.equals(transition.getProcessTid()))
				{
					releTrans.add(transitionKey);
				}
			}
			Iterator releasedTransIterator = releTrans.iterator();
			while(releasedTransIterator.hasNext()){
				String releasedTransKey=(String)releasedTransIterator.next();
				transitions.remove(releasedTransKey);
			}
			Iterator activityIterator = new ArrayList(activities.keySet()).iterator();
			while(activityIterator.hasNext()){
				String activityKey=(String)activityIterator.next();
				Activity activity=(Activity)activities.get(activityKey);
				if(ptid.equals(activity.getPTID())){
					releActs.add(activityKey);
				}
			}
			Iterator releasedActIterator=releActs.iterator();
			while(releasedActIterator.hasNext()){
				String releasedActKey=(String)releasedActIterator.next();
				activities.remove(releasedActKey);
			}
			Iterator fromKeyIterator = new ArrayList(transitionByFroms.keySet()).iterator();
			while(fromKeyIterator.hasNext()){
				String key=(String) fromKeyIterator.next();
				// Composite keys start with the process id, so a prefix match finds them, and the
				// length check keeps a key that equals the bare id. For ptid "P1", the key "P1A7"
				// is removed while "P1" alone is kept.
				if (key.startsWith(ptid) && (key.trim().length()>ptid.trim().length())){
					releTranfroms.add(key);
				}				
			}
			Iterator releasedFromIterator=releTranfroms.iterator();
			while(releasedFromIterator.hasNext()){
				String releasedFromKey=(String)releasedFromIterator.next();
				transitionByFroms.remove(releasedFromKey);
			}
			List releAtids = new ArrayList();
			Iterator atidIterator = new ArrayList(atids.keySet()).iterator();
			while(atidIterator.hasNext()){
				String atidKey = (String) atidIterator.next();
				// Applies the same prefix rule to the ptid+adid keys of the atids map.
				if(atidKey.startsWith(ptid) && (atidKey.trim().length()>ptid.trim().length())){
					releAtids.add(atidKey);
				}				
			}
			Iterator releasedAtidIterator = releAtids.iterator();
			while(releasedAtidIterator.hasNext()){
				String releasedAtidKey = (String) releasedAtidIterator.next();
				atids.remove(releasedAtidKey);
			}
			
		}catch(Exception ee){
			ee.printStackTrace();
			log.fatal("Unable to cleanUpMemoryPackage2 ",ee);
			throw new com.gallarel.engine.foundation.MFFoundationException(ee.getMessage());
		}
		
	}
	
	/**
	 * Returns the cached per-process transition map. On a miss it asks the DB store to fill a new
	 * HashMap, then caches that map. Callers receive the shared cached map itself, so changes they
	 * make are seen by later callers. Two concurrent misses can both load, and the last put wins.
	 */
	public Map getProcessTransitions(String ptid,Connection conn){
		Map transitions = (Map)processTransitions.get(ptid);
		if(transitions!=null)
			return transitions;

		TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
		transitions = new HashMap();
		templateStore.getProcessTransitions(ptid,(HashMap)transitions,conn); 
		processTransitions.put(ptid,transitions);
		return transitions;
	}
	/**
	 * 
	 * @param ptid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public WorkflowProcess getProcessTempl(String ptid,Connection conn) throws TemplateNotExist,MFFoundationException{
		// The ""+ptid concatenation turns the id into a string key; a null ptid becomes the key
		// "null".
		WorkflowProcess process = (WorkflowProcess)processes.get(""+ptid);
		
		if(process == null){
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			process = templateStore.getProcessTempl(ptid,conn);  			
			// Only a non-null result is cached, because Hashtable rejects null values. A missing
			// process therefore queries the database on every call and ends in the exception
			// below.
			if(process != null)
				setProcessTempl(""+ptid,process);
		}
		if(process == null){
			throw new MFFoundationException("unable get the process, the process doesn't exist");
		}
		return process;
	}
	
	/**
	 * 
	 * @param ptid
	 * @param conn
	 * @return map key value pair is dataname vs datadecription
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Map getProcessDataNameMap(String ptid,Connection conn) throws TemplateNotExist,MFFoundationException{
		// Builds name-to-description pairs from the process's data fields. Fields with no
		// description are left out, and a later field with the same name replaces an earlier one.
		HashMap map = new HashMap();
		WorkflowProcess process = getProcessTempl(ptid , conn );
		List dataFields = process.getDataFields();
		Iterator iter = dataFields.iterator();
		while(iter.hasNext()){
			DataField dataField = (DataField)iter.next();
			if(dataField.getDescription()!=null)
				map.put(dataField.getName(),dataField.getDescription());
		}
		return map;
	}
	
	/**
	 * 
	 * @param pdid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public WorkflowProcess getLatestProcessTempl(String pdid,Connection conn) throws TemplateNotExist,MFFoundationException{
		// The latest template id is looked up in the database on every call; only the resolved
		// process comes from the cache.
		TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
		String ptid =  templateStore.getLatestPTIDByPDID(pdid,conn);
		WorkflowProcess process= getProcessTempl(ptid, conn);
		if(process == null){
			throw new MFFoundationException("unable get lastest process template, the process doesn't exist");
		}
		return process;
	}
	/**
	 * 
	 * @param ptidStr
	 * @param process
	 */
	private synchronized void setProcessTempl(String ptidStr,WorkflowProcess process){
		// Hashtable.put is already synchronized; this method's lock is taken on the instance,
		// while the map itself is static.
		processes.put(ptidStr, process);
	}
	
	/**
	 * 
	 * @param atid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Activity getActivityTempl(String atid,Connection conn) throws TemplateNotExist,MFFoundationException{
		// On a miss the activity is loaded by atid and cached. Unlike getProcessTempl, a missing
		// activity is returned as null instead of thrown, and it is not cached, so the next call
		// queries again.
		Activity activity = (Activity)activities.get(""+atid);
		if(activity == null){
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			activity =  templateStore.getActivityTempl(atid,conn);
			setActivityTempl(atid,activity);
		}
		return activity;
	}
	
	/**
	 * 
	 * @param atidStr
	 * @param activity
	 */
	private synchronized void setActivityTempl(String atidStr,Activity activity){
		// The null guard keeps Hashtable.put from throwing when the database has no such activity.
		if(activity!=null)
			activities.put(atidStr, activity);
	}
	
	/**
	 * 
	 * @param ptid
	 * @param adid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Activity getActivityTempl(String ptid, String adid,Connection conn) throws TemplateNotExist,MFFoundationException{
		// The key is the plain concatenation of ptid and adid: ptid "P1" and adid "A3" give
		// "P1A3".
		String idStr =""+ptid+adid;
		String atid = (String)atids.get(""+ptid+adid);
		Activity activity=null;
		// A known mapping goes through the activities cache and falls back to a load by atid when
		// that entry is gone. With no mapping, the activity is loaded by process and definition
		// id.
		if(atid!=null){
			activity=(Activity)activities.get(atid);
			if(activity==null)
				activity = getActivityTempl(atid, conn);
		}
		else{
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			activity =  templateStore.getActivityTempl(ptid,adid,conn);
		}
		// Either path can return null, and that is turned into an exception before anything is
		// cached.
		if(activity == null)
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the activity, the activity doesn't exist");
		// After a load by ptid and adid, the activity's own ATID becomes the mapping target, so
		// the next call with the same pair takes the cached path.
		if(atid==null){
			atid = activity.getATID();
			setAtid(idStr,atid);
		}
		// Caching here also covers the path that loaded by ptid and adid, which did not go through
		// the single-id getActivityTempl.
		setActivityTempl(""+atid,activity);
		return activity;
	}
	/**
	 * 用于存放adid to atid的映射
	 * @param atidStr
	 * @param atid
	 */
	private synchronized void setAtid(String atidStr, String atid){
		atids.put(atidStr, atid);
	}
	
	/**
	 * 
	 * @param transitionTID
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Transition getTransitionTmplById(String transitionTID,Connection conn) throws TemplateNotExist,MFFoundationException{
		// Looks in the cache, else loads by id. A missing transition throws. A found one is
		// written back on every call, which on a hit replaces the entry with the same object.
		Transition transition = (Transition)transitions.get(""+transitionTID);
		if(transition==null){
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			transition = templateStore.getTransitionTmpl(transitionTID,conn);
		}
		if(transition==null)
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the transition, the transition doesn't exist");
		setTransitionTempl(""+transitionTID,transition);
		return transition;
	}
	
	/**
	 * 
	 * @param transitionTIDStr
	 * @param transition
	 */
	private synchronized void setTransitionTempl(String transitionTIDStr ,Transition transition){
		transitions.put(transitionTIDStr, transition);
	}
	
	/**
	 * 
	 * @param ptid
	 * @param bdid
	 * @param tdid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Transition getTransitionTmplById(String ptid,String bdid,String tdid,Connection conn) throws TemplateNotExist,MFFoundationException
	{
		// A null or blank bdid becomes "0" before it joins the key and the database query, so null
		// and empty share one cache entry.
		if((bdid==null) || (bdid.trim().length()==0))
			bdid="0";
		Transition transition = null;
		// Key example: ptid "P1", bdid "0" and tdid "T2" give "P10T2".
		String idStr = ""+ptid+bdid+tdid;
		String ttid = (String)transitionIds.get(idStr);
		// Process ids starting with "c_" always skip the cache and go to the database. Other ids
		// read the cache only when transitionIds already holds a mapping. If that mapping exists
		// but the transitions cache has no entry for ttid, null is returned with no database
		// query.
		if( ttid!=null && !ptid.startsWith("c_"))
			transition = (Transition)transitions.get(ttid);
		else
		{
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			transition = templateStore.getTransitionTmpl(ptid,bdid,tdid,conn);
		}
		// Results for "c_" processes are never stored. For other processes the id mapping is
		// rewritten only when ttid was found in transitionIds; a database load adds no mapping.
		if((transition!=null) && (!ptid.startsWith("c_"))){
			if(ttid!=null)
				setTransitionId(idStr,ttid);
			setTransitionTempl(""+ttid,transition);
		}
		// Unlike the single-id overload, a missing transition is returned as null rather than
		// thrown.
		return transition;
	}
	
	/**
	 * 
	 * @param transitionTIDStr
	 * @param ttid
	 */
	private synchronized void setTransitionId(String transitionTIDStr ,String ttid){
		transitionIds.put(transitionTIDStr, ttid);
	}
	
	/**
	 * 
	 * @param ptid
	 * @param activityDID
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public List getTransitionTmplByFrom(String ptid,String activityDID, Connection conn) throws TemplateNotExist,MFFoundationException{
		// The key is ptid+activityDID, e.g. "P1" and "A3" give "P1A3". Processes whose id starts
		// with "c_" skip both the read and the write of this cache.
		List transitions = null; 
		if(!ptid.startsWith("c_"))
			transitions = (List) transitionByFroms.get(""+ptid+activityDID);
		if (transitions==null )
		{
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			transitions =  templateStore.getTransitionTmplByFromId(ptid,activityDID,conn);
		}
		// A null from the database becomes a fresh empty list that is not cached, so later calls
		// query again.
		if(transitions==null) return new ArrayList() ;
		if(!ptid.startsWith("c_"))
			setTransitionTmplByFrom(""+ptid+activityDID,transitions);
		return transitions;
	}
	
	/**
	 * 
	 * @param idStr
	 * @param transitions
	 */
	private synchronized void setTransitionTmplByFrom(String idStr ,List transitions){
		transitionByFroms.put(idStr, transitions);
	}
	
	/**
	 * 
	 * @param pkgtid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	private com.gallarel.template.object.Package getPackage(String pkgtid,Connection conn) throws TemplateNotExist,MFFoundationException{
		// Loads the package on a miss and throws if it is missing; every call writes the package
		// back. Containers that getInContainer and getOutContainer store on the package live as
		// long as this cache entry.
		com.gallarel.template.object.Package pkg = (com.gallarel.template.object.Package)packages.get(""+pkgtid);
		if(pkg == null){
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			pkg = templateStore.getPackage(pkgtid,conn);
		}
		if(pkg == null){
			throw new MFFoundationException("unable get the package, the package doesn't exist");
		} 
		setPackage(""+pkgtid,pkg);
		return pkg;
	}
	
	/**
	 * 
	 * @param pkgtidStr
	 * @param pkg
	 */
	private synchronized void setPackage(String pkgtidStr,com.gallarel.template.object.Package pkg){
		packages.put(pkgtidStr, pkg);
	}
	
	/**
	 * Builds a fresh DataStruct from the package's type declaration on each call, with no caching.
	 * If the declaration is absent, the struct comes back empty and unnamed instead of failing. An
	 * MFFoundationException from the build is logged and wrapped.
	 */
	public DataStruct getDataStruct(String pkgtid,String structdid,Connection conn) throws TemplateNotExist,MFFoundationException {
		try{
			TypeDeclaration typeDeclaration = getTypeDeclaration(pkgtid,structdid,conn);
			DataStruct dataStruct = new DataStruct();
			String typeName = "";
			if(typeDeclaration!=null)
			{
			   typeName = typeDeclaration.getName();
			   dataStruct.setName(typeName);
			   // The declaration name is set as the struct name and also passed as the prefix
			   // argument of the recursive build.
			   constructDataStruct(pkgtid,typeDeclaration,dataStruct,typeName,conn);	
			}
			return dataStruct;
		}catch(MFFoundationException e){
			log.fatal("unable to get DataStruct template "+"pkgtid#"+pkgtid+" structdid is: "+structdid,e);
			throw new MFFoundationException(
				"unable get the DataStruct",e);
		}
	}
	/**
	 * 用于获取pkg下humanId所对应的人员的名称
	 * @param pkgtid
	 * @param participantId
	 * @param type: 人员的类型
	 * @param conn
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public String getParticipantName(String pkgtid,String participantId,int type,Connection conn) throws TemplateNotExist,MFFoundationException {
		try{
			com.gallarel.template.object.Package pkg = getPackage(pkgtid,conn);
			// The package's humans map is indexed by participant id; the type argument appears
			// only in the log message.
			String participantName = (String)pkg.getHumans().get(participantId);
			return participantName;
		}catch(MFFoundationException e){
			log.fatal("unable to get human name "+"pkgtid#"+pkgtid+" humanId is: "+participantId+", type is: "+type,e);
			throw new MFFoundationException(
				"unable get the DataStruct",e);
		}
	}
	/**
	 *
	 * @param pkgtid
	 * @param structdid
	 * @param conn
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public BasicReadOnlyContainer getInContainer(String pkgtid,String structdid,Connection conn) throws TemplateNotExist,MFFoundationException {
		try{
			com.gallarel.template.object.Package pkg = getPackage(pkgtid,conn);
			//判断io是否存在readonlycontainer
			Object readOnlyContainerObj = pkg.getInContainer(structdid);
			BasicReadOnlyContainer readOnlyContainer = null;
			if(readOnlyContainerObj==null){ //构造并缓存到pkg中
				// The container is built once per package and structdid and then kept on the
				// package, so the type walk runs only on the first request. A null build result is
				// turned into an exception, so the package never stores a null container.
				readOnlyContainer =constructReadOnlyContainer(pkgtid,structdid,conn);
				if(readOnlyContainer !=null)
					pkg.setInContainer(structdid,readOnlyContainer);
				else
					throw new MFFoundationException("construct in container return null");
			}
			else{
				readOnlyContainer = (BasicReadOnlyContainer)readOnlyContainerObj;
			}
			//保护性复制readonlycontainer
			BasicReadOnlyContainer newContainer =(BasicReadOnlyContainer)readOnlyContainer.clone();
			return newContainer;
			
		}catch(MFFoundationException e){
			log.fatal("unable to construct ReadOnlyContainer for "+"pkgtid#"+pkgtid+" structdid is: "+structdid,e);
			throw new MFFoundationException(
				"unable get the DataStruct",e);
		}
	}
	/**
	 * 构造ReadOnlyContainer
	 * @param pkgtid
	 * @param structdid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	private BasicReadOnlyContainer constructReadOnlyContainer(String pkgtid,String structdid,Connection conn) throws TemplateNotExist,MFFoundationException {
		// Runs the same walk as getDataStruct but into a BasicReadOnlyContainer, which
		// constructDataStruct accepts as a DataStruct. A missing declaration yields an empty
		// container, which getInContainer still caches.
		try{
			TypeDeclaration typeDeclaration = getTypeDeclaration(pkgtid,structdid,conn);
			BasicReadOnlyContainer readOnlyContainer = new BasicReadOnlyContainer();
			if(typeDeclaration!=null)
			{
			   constructDataStruct(pkgtid,typeDeclaration,readOnlyContainer,typeDeclaration.getName(),conn);	
			}
			return readOnlyContainer;
		}catch(MFFoundationException e){
			log.fatal("unable to construct ReadOnlyContainer for "+"pkgtid#"+pkgtid+" structdid is: "+structdid,e);
			throw new MFFoundationException(
				"unable get the DataStruct",e);
		}
	}
	
	
	/**
	 *
	 * @param pkgtid
	 * @param structdid
	 * @param conn
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public BasicReadWriteContainer getOutContainer(String pkgtid,String structdid,Connection conn) throws TemplateNotExist,MFFoundationException {
		// Mirrors getInContainer for read-write containers, using a separate slot on the package,
		// so the in and out containers for one structdid are cached apart. Callers again receive a
		// clone rather than the cached instance.
		try{
			com.gallarel.template.object.Package pkg = getPackage(pkgtid,conn);
			//判断io是否存在readwritecontainer
			Object readWriteContainerObj = pkg.getOutContainer(structdid);
			BasicReadWriteContainer readWriteContainer = null;
			if(readWriteContainerObj==null){ //构造并缓存到pkg中
				readWriteContainer =constructReadWriteContainer(pkgtid,structdid,conn);
				if(readWriteContainer !=null)
					pkg.setOutContainer(structdid,readWriteContainer);
				else
					throw new MFFoundationException("construct in container return null");
			}
			else{
				readWriteContainer = (BasicReadWriteContainer)readWriteContainerObj;
			}
			//保护性复制readwritecontainer
			BasicReadWriteContainer newContainer =(BasicReadWriteContainer)readWriteContainer.clone();
			return newContainer;
			
		}catch(MFFoundationException e){
			log.fatal("unable to construct ReadWriteContainer for "+"pkgtid#"+pkgtid+" structdid is: "+structdid,e);
			throw new MFFoundationException(
				"unable get the DataStruct",e);
		}
	}
	/**
	 * 构造ReadWriteContainer
	 * @param pkgtid
	 * @param structdid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	private BasicReadWriteContainer constructReadWriteContainer(String pkgtid,String structdid,Connection conn) throws TemplateNotExist,MFFoundationException {
		try{
			// Builds the read-write counterpart; as with the read-only builder, an absent
			// declaration gives an empty container.
			TypeDeclaration typeDeclaration = getTypeDeclaration(pkgtid,structdid,conn);
			BasicReadWriteContainer readWriteContainer = new BasicReadWriteContainer();
			if(typeDeclaration!=null)
			{
				constructDataStruct(pkgtid,typeDeclaration,readWriteContainer,typeDeclaration.getName(),conn);	
			}
			return readWriteContainer;
		}catch(MFFoundationException e){
			log.fatal("unable to construct ReadWriteContainer for "+"pkgtid#"+pkgtid+" structdid is: "+structdid,e);
			throw new MFFoundationException(
				"unable get the DataStruct",e);
		}
	}
	
	/**
	 * Fills the caller's dataStruct with one initial entry per process data field, resolving
	 * declared types in the given package. Nothing is returned: the result is the change made to
	 * dataStruct.
	 */
	public void getProcessDataStruct(String pkgtid,String ptid,DataStruct dataStruct ,Connection conn) throws TemplateNotExist,MFFoundationException
	{
		try
		{
			WorkflowProcess process = getProcessTempl(ptid, conn) ;
			List dataFields = process.getDataFields();
			Iterator ite = dataFields.iterator();
			while(ite.hasNext())
			{
				DataField dataField = (DataField)ite.next();
				
				int length = dataField.getLength();
				
				String name = dataField.getName();
			
				// A length below 1 marks a scalar field. Otherwise the loop runs from 0 through
				// length inclusive, so length 2 yields the keys name[0], name[1] and name[2].
				if(length<1) {
					setProcessDataMember(pkgtid,dataField,name,dataStruct,conn);
				}
				else{
					String keyName = null;
					for(int i=0;i<=length;i++){
						keyName = name+"["+i+"]";
						setProcessDataMember(pkgtid,dataField,keyName,dataStruct,conn);
					}
				}
			}
		}catch(MFFoundationException e){
			log.fatal("unable to get Process DataStruct for "+"pkgtid#"+pkgtid+" process tid is: "+ptid);
			throw new MFFoundationException(
				"unable get the ProcessDataStruct",e);
		}
		
	}
	/**
	 * Resolves declarations through the cached package, so repeated struct builds do not reload
	 * the package.
	 */
	private TypeDeclaration getTypeDeclaration(String pkgtid,String structdid,Connection conn) throws TemplateNotExist,MFFoundationException{
		if(log.isDebugEnabled()) log.debug("get TypeDeclaration for pkgtid#"+pkgtid+" structdid is: "+structdid);
		com.gallarel.template.object.Package pkg = getPackage(pkgtid,conn);
		TypeDeclaration typeDeclaration = pkg.getTypeDeclaration(structdid);
		return typeDeclaration;
	}
	/**
	 * Fills dataStruct with the members of typeDeclaration, recursing into declared types.
	 * @param pkgtid
	 * @param typeDeclaration
	 * @param dataStruct
	 * @param preStr
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	private void constructDataStruct(String pkgtid,TypeDeclaration typeDeclaration,DataStruct dataStruct,String preStr,Connection conn) throws TemplateNotExist,MFFoundationException
	{
		try{
			// The declaration's type is cast to SchemaType; any other type ends in a
			// ClassCastException, which this method's catch does not handle.
			SchemaType schemaType=(SchemaType)typeDeclaration.getType();
		
			List eles = schemaType.getSchemaElements();
			Iterator ite = eles.iterator();
			while(ite.hasNext())
			{
				SchemaElement ele = (SchemaElement)ite.next();
				String name = ele.getName();
				int length = ele.getLength();
				// Uses the same array rule as process fields: length 1 produces name[0] and
				// name[1], while 0 or less gives a single entry named name.
				if(length<1) {
					setDataStructMember(pkgtid,ele,name,dataStruct,conn);
				}
				else{
					String keyName = null;
					for(int i=0;i<=length;i++){
						keyName = name+"["+i+"]";
						setDataStructMember(pkgtid,ele,keyName,dataStruct,conn);
					}
				}
			}
		}catch(MFFoundationException e){
			e.printStackTrace();
			log.debug("unable to construct DataStruct been called",e);
			throw new MFFoundationException("unable to construct DataStruct",e);
		}
	}
	/**
	 * 
	 * @param ele
	 * @param name
	 * @param dataStruct
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	private void setDataStructMember(String pkgtid,SchemaElement ele,String name,DataStruct dataStruct,Connection conn) throws TemplateNotExist,MFFoundationException{
		try{
			// A basic member gets an initial value under name. Any other kind is treated as a
			// declared type: its declaration is looked up in the same package and expanded into
			// the same dataStruct by recursing through constructDataStruct.
			if(ele.getKind().getValue()==DataType.BASIC_TYPE)
			{
				BasicType basicType = ele.getType();
				setBasicTypeMember(basicType.getValue(),name,dataStruct);
			}
			else 
			{
				String declareId = ele.getDeclareId();
				TypeDeclaration subTypeDeclaration = getTypeDeclaration(pkgtid,declareId,conn);
				constructDataStruct(pkgtid,subTypeDeclaration,dataStruct,name,conn);
			}
		}catch(MFFoundationException e){
			log.fatal("set DataStructMember been called",e);
			throw new MFFoundationException("unable to set the DataStruct member",e);
		}
	}
	
	private void setProcessDataMember(String pkgtid,DataField dataField,String name,DataStruct dataStruct,Connection conn) throws TemplateNotExist,MFFoundationException{
		try{
			
			// Here the basic-or-declared choice depends on the runtime class of the data type, and
			// anything that is not a BasicType is cast to DeclaredType.
			if( dataField.getDataType().getType() instanceof BasicType )
			{
				BasicType basicType = (BasicType)dataField.getDataType().getType();
				setBasicTypeMember(basicType.getValue(),name,dataStruct);
			}
			else 
			{
				String declareId = ((DeclaredType)dataField.getDataType().getType()).getId();
				TypeDeclaration subTypeDeclaration = getTypeDeclaration(pkgtid,declareId,conn);
				constructDataStruct(pkgtid,subTypeDeclaration,dataStruct,name,conn);
			}
		}catch(MFFoundationException e){
			log.fatal("set Process DataMember been called",e);
			throw new MFFoundationException("unable to set the DataStruct member",e);
		}
	}
	
	private void setBasicTypeMember(int basicType,String name,DataStruct dataStruct) throws MFFoundationException
	{
		// Each basic type gets a zero-like initial value. Datetime takes the current time at build
		// time, so two builds get different timestamps. An unknown type code throws, which aborts
		// the whole build.
		switch(basicType)
		{
			case BasicType.STRING_TYPE:
				dataStruct.setInitialString(name,"");
				break;
			case BasicType.FLOAT_TYPE:
				dataStruct.setInitialDouble(name,0.0);
				break;
			case BasicType.INTEGER_TYPE:
				dataStruct.setInitialInt(name,0);
				break;
			case BasicType.LONG_TYPE:
				dataStruct.setInitialLong(name,0L);
				break;
			case BasicType.DATETIME_TYPE:
				dataStruct.setInitialDate(name,new Timestamp(System.currentTimeMillis()));
				break;
			case BasicType.BOOLEAN_TYPE:
				dataStruct.setInitialBoolean(name,false);
				break;
			default:
				throw new com.gallarel.engine.foundation.MFFoundationException("doesn't support this type yet.");
		}
	}
	
	/**
	 * Returns a map from struct member name to process data field name for the in or out
	 * parameters of a process or activity. The map is built once and stored on the cached process
	 * or activity, so it lasts until that object leaves the cache. The structDID of the call that
	 * first builds it decides its contents.
	 */
	public HashMap getActualParameterMap(String pkgtid,String ptid,String atid,int type,int mode,String structDID,Connection conn) throws TemplateNotExist,MFFoundationException{

		HashMap actualParameterMap = null;
		WorkflowProcess process = null;
		Activity activity = null;

		try{
			// Any type other than PROCESS takes the activity branch, and any mode other than
			// IN_MODE takes the output branch.
			if(type == PROCESS){
				process = getProcessTempl(ptid , conn );
				if(process == null){
					throw new com.gallarel.engine.foundation.MFFoundationException("unable get the process tid:"+ptid+", the process doesn't exist");
				}
				if(mode == IN_MODE){
					actualParameterMap = process.getInActualParametersMap();
					if(actualParameterMap == null){
						actualParameterMap = constructActualParameterMap(pkgtid,ptid,atid,type,mode,structDID ,conn );
						process.setInActualParametersMap(actualParameterMap);
					}
				}else{
					actualParameterMap = process.getOutActualParametersMap();
					if(actualParameterMap == null){
						actualParameterMap = constructActualParameterMap(pkgtid,ptid,atid,type,mode,structDID ,conn );
						process.setOutActualParametersMap(actualParameterMap);						
					}
				}
			}else{
				activity = getActivityTempl(atid,conn );
				if(activity == null){
					throw new com.gallarel.engine.foundation.MFFoundationException("unable get the activity tid:"+atid+", the activity doesn't exist");
				}
				if(mode == IN_MODE){
					actualParameterMap = activity.getInActualParametersMap();
					if(actualParameterMap == null){
						actualParameterMap = constructActualParameterMap(pkgtid,ptid,atid,type,mode,structDID ,conn );
						activity.setInActualParametersMap(actualParameterMap);
					}
				}else{
					actualParameterMap = activity.getOutActualParametersMap();
					if(actualParameterMap == null){
						actualParameterMap = constructActualParameterMap(pkgtid,ptid,atid,type,mode,structDID ,conn );
						activity.setOutActualParametersMap(actualParameterMap);
					}
				}
			}
			return actualParameterMap;
		}catch(MFFoundationException e){
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the getActualParameterMap",e);	
		}
	}
	

	/**
	 * Returns default values for an activity's input parameters; constructInDefaultMap builds them
	 * on first use and they are stored on the cached activity for later calls.
	 */
	public HashMap getInDefaultValueMap(String pkgtid,String ptid,String atid,String structDID,Connection conn) throws TemplateNotExist,MFFoundationException{

		HashMap inDefaultValuesMap = null;
		Activity activity = null;

		try{			
				activity = getActivityTempl(atid,conn );
				if(activity == null){
					throw new com.gallarel.engine.foundation.MFFoundationException("unable get the activity tid:"+atid+", the activity doesn't exist");
				}
					inDefaultValuesMap = activity.getInDefaultValuesMap();
					if(inDefaultValuesMap == null){
						inDefaultValuesMap = constructInDefaultMap(pkgtid,ptid,atid,structDID ,conn );
						activity.setInDefaultValuesMap(inDefaultValuesMap);
					}			
			return inDefaultValuesMap;
		}catch(MFFoundationException e){
			e.printStackTrace();
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the getActualParameterMap",e);	
		}
	}
	
	/**
	 * Output counterpart of getInDefaultValueMap; the map is also written to the debug log on
	 * every call.
	 */
	public HashMap getOutDefaultValueMap(String pkgtid,String ptid,String atid,String structDID,Connection conn) throws TemplateNotExist,MFFoundationException{

		HashMap outDefaultValuesMap = null;
		Activity activity = null;

		try{			
				activity = getActivityTempl(atid,conn );
				if(activity == null){
					throw new com.gallarel.engine.foundation.MFFoundationException("unable get the activity tid:"+atid+", the activity doesn't exist");
				}
					outDefaultValuesMap = activity.getOutDefaultValuesMap();
					if(outDefaultValuesMap == null){
						outDefaultValuesMap = constructOutDefaultMap(pkgtid,ptid,atid,structDID ,conn );
						activity.setOutDefaultValuesMap(outDefaultValuesMap);
					}			
			log.debug(" the out default value map is:"+outDefaultValuesMap);
			return outDefaultValuesMap;
		}catch(MFFoundationException e){
			e.printStackTrace();
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the getActualParameterMap",e);	
		}
	}
		
	/**
	 * Returns the process-level input defaults, built once by constructInDefaultMapOfProcess and
	 * kept on the cached process.
	 */
	public HashMap getInDefaultValueMapOfProcess(String pkgtid,String ptid,String structDID,Connection conn) throws TemplateNotExist,MFFoundationException{

		HashMap inDefaultValuesMap = null;
		
		WorkflowProcess process = null;
		try{			
				process = getProcessTempl(ptid, conn);
				if(process==null)
					throw new com.gallarel.engine.foundation.MFFoundationException("unable get the process by tid:"+ptid+", the process doesn't exist");
				inDefaultValuesMap = process.getInDefaultValuesMap();
				if(inDefaultValuesMap==null){
					inDefaultValuesMap = constructInDefaultMapOfProcess(pkgtid,ptid,structDID ,conn );
					process.setInDefaultValuesMap(inDefaultValuesMap);
				}
					
			return inDefaultValuesMap;
		}catch(MFFoundationException e){
			e.printStackTrace();
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the getActualParameterMap",e);	
		}
	}
	
	/**
	 * Returns the process-level output defaults, built once by constructOutDefaultMapOfProcess and
	 * kept on the cached process.
	 */
	public HashMap getOutDefaultValueMapOfProcess(String pkgtid,String ptid,String structDID,Connection conn) throws TemplateNotExist,MFFoundationException{

		HashMap outDefaultValuesMap = null;
		
		WorkflowProcess process = null;
		try{			
			process = getProcessTempl(ptid, conn);
			if(process==null)
				throw new com.gallarel.engine.foundation.MFFoundationException("unable get the process by tid:"+ptid+", the process doesn't exist");
			outDefaultValuesMap = process.getOutDefaultValuesMap();
			if(outDefaultValuesMap==null){
				outDefaultValuesMap = constructOutDefaultMapOfProcess(pkgtid,ptid,structDID ,conn );
				process.setOutDefaultValuesMap(outDefaultValuesMap);
			}			
			return outDefaultValuesMap;
		}catch(MFFoundationException e){
			e.printStackTrace();
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the getActualParameterMap",e);	
		}
	}
	
	/**
	 * Picks the parameter list from the process, or from the activity according to its kind: block
	 * activities use the block's list, implementation activities the tool's or subflow's. An
	 * activity that matches none of these yields an empty map.
	 */
	private HashMap constructActualParameterMap(String pkgtid,String ptid,String atid,int type,int mode,String structDID,Connection conn) throws TemplateNotExist,MFFoundationException{

		WorkflowProcess process = null;
		Activity activity = null;

		try{
			
			process = getProcessTempl(ptid, conn);
			// The activity is loaded only for the activity branch. The process is always required,
			// because data field names are resolved through it.
			if(type == ACTIVITY)
				activity = getActivityTempl(atid, conn);		
			process.getDataFields();
			DataStruct dataStruct = getDataStruct(pkgtid,structDID ,conn );
			List actualParameters = null;
			if(type == PROCESS){
				if(mode == IN_MODE){
					actualParameters =  process.getInputActualParamers();
				}else{
					actualParameters = process.getOutputActualParamers();
				}		
			}else{
				if(mode == IN_MODE){
					if(activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE){
						actualParameters = activity.getBlockActivity().getInputActualParamers();
					}
					if(activity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE){
						if(activity.getImplementationType().getValue() ==  ImplementationType.TOOL_TYPE){
							actualParameters = ((Tool)activity.getImplementation()).getInputActualParamers();
						}
						if(activity.getImplementationType().getValue() ==  ImplementationType.SUBFLOW_TYPE){
							actualParameters = ((SubFlow)activity.getImplementation()).getInputActualParamers();
						}
					}
				}else{
					if(activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE){
						actualParameters = activity.getBlockActivity().getOutputActualParamers();
					}
					if(activity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE){
						if(activity.getImplementationType().getValue() ==  ImplementationType.TOOL_TYPE){
							actualParameters = ((Tool)activity.getImplementation()).getOutputActualParamers();
						}
						if(activity.getImplementationType().getValue() ==  ImplementationType.SUBFLOW_TYPE){
							actualParameters = ((SubFlow)activity.getImplementation()).getOutputActualParamers();
						}
					}
				}
			}
			// A null list, such as for an unmatched activity kind, returns an empty map, which
			// getActualParameterMap still caches.
			HashMap mappingMap = new HashMap();	
			if(actualParameters==null)
				return mappingMap;
			Iterator ite = actualParameters.iterator();

			while(ite.hasNext()){
				ActualParameter actualParameter =(ActualParameter) ite.next();
				String dfDID = actualParameter.getValue();
				// Parameters with no data field binding, or bound to an id the process does not
				// know, are skipped.
				if(dfDID==null||(dfDID.trim().length()==0))
					continue;
				if(process.getDataField(dfDID)==null)
					continue;

				String dfName = process.getDataField(dfDID).getName();
				String memName = actualParameter.getStructId();
				
				// A parameter is kept only if the struct built from structDID has a member with
				// exactly its struct id, array members included as name[i]. Example: value "DF1"
				// naming field "amount" with struct id "total" gives total -> amount when "total"
				// is a member.
				Set structSet = dataStruct.getMemberElement().keySet();
				Iterator iteStruct = structSet.iterator();
				while(iteStruct.hasNext()){
					String structKey = (String) iteStruct.next();
					if(structKey.equals(memName))
						mappingMap.put(structKey,dfName);
				}
					
			}
			return mappingMap;

		}catch(MFFoundationException e){
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the getActualParameterMap",e);	
		}
	}
	
	/**
	 * Collects default values from the activity's input parameters, keyed by struct member,
	 * choosing the list the same way constructActualParameterMap does.
	 */
	private HashMap constructInDefaultMap(String pkgtid,String ptid,String atid,String structDID,Connection conn) throws TemplateNotExist,MFFoundationException{

		if(log.isDebugEnabled()) 
			log.debug("get Input Defalut Value Map been called for pkgtid is:"+pkgtid+" ptid is: "+ptid+" atid is: "+ atid+" structDID is: "+structDID);
		WorkflowProcess process = null;
		Activity activity = null;

		try{
			
			process = getProcessTempl(ptid, conn);
			activity = getActivityTempl(atid, conn);		
			DataStruct dataStruct = getDataStruct(pkgtid,structDID ,conn );
			List actualParameters = null;
			if(activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE){
				actualParameters = activity.getBlockActivity().getInputActualParamers();
			}
			if(activity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE){
				if(activity.getImplementationType().getValue() ==  ImplementationType.TOOL_TYPE){
					actualParameters = ((Tool)activity.getImplementation()).getInputActualParamers();
				}
				if(activity.getImplementationType().getValue() ==  ImplementationType.SUBFLOW_TYPE){
					actualParameters = ((SubFlow)activity.getImplementation()).getInputActualParamers();
				}
			}
			HashMap defaultValuesMap = new HashMap();	
			if(actualParameters==null)
				return defaultValuesMap;
			Iterator ite = actualParameters.iterator();
			while(ite.hasNext()){
				
				ActualParameter actualParameter =(ActualParameter) ite.next();
				String dfDID = actualParameter.getValue();
				String defaultValue = actualParameter.getDefaultValue();
				// 当前实参有默认值，但是没有绑定到字段上，那么会使用默认值
				if((defaultValue!=null) && (defaultValue.trim().length()>0)&&((dfDID==null)||(dfDID.trim().length()==0))) 
				{
					String memName = actualParameter.getStructId();
					// The default is kept only when its struct id is a member of the struct built
					// from structDID. The value stays the raw string, with no conversion to the
					// member's type.
					Set structSet = dataStruct.getMemberElement().keySet();
					Iterator iteStruct = structSet.iterator();
					while(iteStruct.hasNext()){
						String structKey = (String) iteStruct.next();
						if(structKey.equals(memName))
							defaultValuesMap.put(structKey,defaultValue);
					}
				}
					
			}
			return defaultValuesMap;

		}catch(MFFoundationException e){
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the getActualParameterMap",e);	
		}
	}
	
	/**
	 * Unlike the activity version, every non-blank default is kept whether or not the parameter is
	 * bound to a data field.
	 */
	private HashMap constructInDefaultMapOfProcess(String pkgtid,String ptid,String structDID,Connection conn) throws TemplateNotExist,MFFoundationException{

		if(log.isDebugEnabled()) 
			log.debug("get Input Defalut Value Map been called for pkgtid is:"+pkgtid+" ptid is: "+ptid+" structDID is: "+structDID);
		
		WorkflowProcess process = null;
		
		try{
			
			process = getProcessTempl(ptid, conn);
				
			DataStruct dataStruct = getDataStruct(pkgtid,structDID ,conn );
			List actualParameters = null;
			
			actualParameters = process.getInputActualParamers();
				
			HashMap defaultValuesMap = new HashMap();	
			if(actualParameters==null)
				return defaultValuesMap;
			Iterator ite = actualParameters.iterator();
			while(ite.hasNext()){
				
				ActualParameter actualParameter =(ActualParameter) ite.next();
				actualParameter.getValue();
				String defaultValue = actualParameter.getDefaultValue();
				// 当前实参有默认值，那么会使用默认值
				if((defaultValue!=null) && (defaultValue.trim().length()>0)) 
				{
					String memName = actualParameter.getStructId();
					Set structSet = dataStruct.getMemberElement().keySet();
					Iterator iteStruct = structSet.iterator();
					while(iteStruct.hasNext()){
						String structKey = (String) iteStruct.next();
						if(structKey.equals(memName))
							defaultValuesMap.put(structKey,defaultValue);
					}
				}
					
			}
			return defaultValuesMap;

		}catch(MFFoundationException e){
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the getActualParameterMap",e);	
		}
	}
	
	/**
	 * Same as constructInDefaultMapOfProcess, but over the process's output parameters.
	 */
	private HashMap constructOutDefaultMapOfProcess(String pkgtid,String ptid,String structDID,Connection conn) throws TemplateNotExist,MFFoundationException{

		if(log.isDebugEnabled()) 
			log.debug("get Output Defalut Value Map been called for pkgtid is:"+pkgtid+" ptid is: "+ptid+" structDID is: "+structDID);
		
		WorkflowProcess process = null;
		
		try{
			
			process = getProcessTempl(ptid, conn);
				
			DataStruct dataStruct = getDataStruct(pkgtid,structDID ,conn );
			List actualParameters = null;
			
			actualParameters = process.getOutputActualParamers();
				
			HashMap defaultValuesMap = new HashMap();	
			if(actualParameters==null)
				return defaultValuesMap;
			Iterator ite = actualParameters.iterator();
			while(ite.hasNext()){
				
				ActualParameter actualParameter =(ActualParameter) ite.next();
				actualParameter.getValue();
				String defaultValue = actualParameter.getDefaultValue();
				// 当前实参有默认值，那么会使用默认值
				if((defaultValue!=null) && (defaultValue.trim().length()>0)) 
				{
					String memName = actualParameter.getStructId();
					Set structSet = dataStruct.getMemberElement().keySet();
					Iterator iteStruct = structSet.iterator();
					while(iteStruct.hasNext()){
						String structKey = (String) iteStruct.next();
						if(structKey.equals(memName))
							defaultValuesMap.put(structKey,defaultValue);
					}
				}
					
			}
			return defaultValuesMap;

		}catch(MFFoundationException e){
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the getActualParameterMap",e);	
		}
	}
	
	
	/**
	 * Builds output defaults for an activity. The parameter list comes from the block activity or,
	 * for implementation activities, from the tool or subflow. As with process defaults, a data
	 * field binding does not exclude a default.
	 */
	private HashMap constructOutDefaultMap(String pkgtid,String ptid,String atid,String structDID,Connection conn) throws TemplateNotExist,MFFoundationException{

		if(log.isDebugEnabled()) 
			log.debug("get Output Defalut Value Map been called for pkgtid is:"+pkgtid+" ptid is: "+ptid+" atid is: "+ atid+" structDID is: "+structDID);
		WorkflowProcess process = null;
		Activity activity = null;

		try{
			
			process = getProcessTempl(ptid, conn);
			activity = getActivityTempl(atid, conn);		
			DataStruct dataStruct = getDataStruct(pkgtid,structDID ,conn );
			List actualParameters = null;

			if(activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE){
				actualParameters = activity.getBlockActivity().getOutputActualParamers();
			}else if(activity.getActivityType().getValue()==ActivityType.IMPLEMENTATION_TYPE){
				if(activity.getImplementationType().getValue() ==  ImplementationType.TOOL_TYPE){
					actualParameters = ((Tool)activity.getImplementation()).getOutputActualParamers();
				}
				if(activity.getImplementationType().getValue() ==  ImplementationType.SUBFLOW_TYPE){
					actualParameters = ((SubFlow)activity.getImplementation()).getOutputActualParamers();
				}
			}
			HashMap defaultValuesMap = new HashMap();	
			if(actualParameters==null) return defaultValuesMap;
			Iterator ite = actualParameters.iterator();
			while(ite.hasNext()){
				
				ActualParameter actualParameter =(ActualParameter) ite.next();
				actualParameter.getValue();
				String defaultValue = actualParameter.getDefaultValue();
				// 当前实参有默认值，那么会使用默认值
				if((defaultValue!=null) && (defaultValue.trim().length()>0))
				{
					String memName = actualParameter.getStructId();
					Set structSet = dataStruct.getMemberElement().keySet();
					Iterator iteStruct = structSet.iterator();
					while(iteStruct.hasNext()){
						String structKey = (String) iteStruct.next();
						if(structKey.equals(memName))
							defaultValuesMap.put(structKey,defaultValue);
					}
				}
					
			}
			return defaultValuesMap;

		}catch(MFFoundationException e){
			throw new com.gallarel.engine.foundation.MFFoundationException("unable get the getActualParameterMap",e);	
		}
	}

	/**
	 * 获取ptid和actSetDid对应的泳道列表
	 */
	public List getSwimlines(String ptid, String actSetDid, Connection conn) throws SQLException
	{
		// No caching: each call creates a new list for the DB store to fill, and an SQLException
		// is passed to the caller unwrapped.
		log.debug("try to get swimlines for ptid is: "+ptid+" actSetDid is: "+actSetDid);
		TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
		List swimlines = new ArrayList();
		templateStore.getSwimlines(ptid,actSetDid, swimlines,conn);
		return swimlines;
	}
	/**
	 * These codes are compared with the type and mode arguments of getActualParameterMap: type 1
	 * selects the process branch and any other value the activity branch, while mode 1 selects
	 * input parameters and any other value output.
	 */
	private int PROCESS = 1;
	private int ACTIVITY = 2;
	private int IN_MODE = 1;
	private int OUT_MODE = 2;
	
	private String IN_DEFAULT_VALUE = "MF_IN_DV";

}
