/*
 * Caches workflow template objects read through the TemplateDBStore returned by TemplateDAO:
 * processes, activities, transitions, packages, and id lookups that lead to them. Every instance
 * shares the same static tables. A getter checks its table first, loads from the store on a miss,
 * and mostly writes the result back. Ids beginning with "c_" skip the table lookups and are
 * fetched from the store on each call. On top of the cache it builds DataStruct, input and output
 * container objects by walking package type declarations recursively, and derives maps from struct
 * member names to data field names or default values, memoizing those maps on the cached process
 * or activity.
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

/**
 * TemplateMemoryStore implementation whose only per-instance state is the logger reference and the
 * int selectors declared at the bottom. All template data lives in the static tables, so two
 * instances see the same cache.
 */
public class CusTemplateMemoryStoreImpl implements TemplateMemoryStore {

	/**
	 * One logger shared by every instance, registered under a fixed category name rather than the
	 * class name.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/** index: ptid */
	private static final Hashtable processes = new Hashtable();
	/** index: atid */
	private static final Hashtable activities = new Hashtable();
	/** index: ttid */
	private static final Hashtable transitions = new Hashtable();
	/** index: ptid + activityDID */
	private static final Hashtable transitionByFroms = new Hashtable();
	/** index: pkgtid */
	private static final Hashtable packages = new Hashtable();
	/** index: ptid + adid */
	private static final Hashtable atids = new Hashtable();
	/** index: ptid + bdid + tdid */
	private static final Hashtable transitionIds = new Hashtable();
	/** index: ptid */
	private static final Hashtable processTransitions = new Hashtable();

	/**
	 * Drops the package entry and then runs the process cleanup with the same id.
	 */
	public void cleanUpMemoryPackage(String pkgtid) throws MFFoundationException {
		try {
			packages.remove(pkgtid);
			// The package tid is passed as a ptid, so process entries are removed only where they
			// match that same string.
			cleanUpMemoryProcess(pkgtid);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MFFoundationException(ex.getMessage());
		}
	}

	// custom templates (tid prefixed with "c_") are always read from the database, never cached
	private boolean isCusTemplate(String tid) {
		// A null tid counts as not custom, so it takes the cached path.
		if (tid != null && tid.startsWith("c_")) {
			return true;
		}
		return false;
	}

	/**
	 * Removes everything cached for one process from the process, transition, activity, from-list
	 * and atid tables. Custom ids return at once, because the getters never look them up in the
	 * tables. transitionIds and packages are not touched here.
	 */
	public void cleanUpMemoryProcess(String ptid) throws MFFoundationException {
		if (isCusTemplate(ptid)) {
			return;
		}
		try {
			processes.remove(ptid);
			List releActs = new ArrayList();
			List releTrans = new ArrayList();
			List releTranfroms = new ArrayList();

			// The transition map for this process goes first, so the next getProcessTransitions
			// call reloads it from the store.
			processTransitions.remove(ptid);

			// Iterates over a copy of the key set and collects matches. Removal happens in a
			// second pass, so the table is never changed while its keys are being walked.
			Iterator transKeyIter = new ArrayList(transitions.keySet()).iterator();
			while (transKeyIter.hasNext()) {
				String transKey = (String) transKeyIter.next();
				Transition transition = (Transition) transitions.get(transKey);
				// Transitions are matched by the process tid stored on each Transition object, not
				// by their key, because the key is the transition's own tid.
				if (ptid.equals(transition.getProcessTid())) {
					releTrans.add(transKey);
				}
			}

			Iterator releTransIter = releTrans.iterator();
			while (releTransIter.hasNext()) {
				String releTransKey = (String) releTransIter.next();
				transitions.remove(releTransKey);
			}

			Iterator actKeyIter = new ArrayList(activities.keySet()).iterator();
			while (actKeyIter.hasNext()) {
				String actKey = (String) actKeyIter.next();
				Activity activity = (Activity) activities.get(actKey);
				// Activities are likewise matched through their own PTID field.
				if (ptid.equals(activity.getPTID())) {
					releActs.add(actKey);
				}
			}
			Iterator releActIter = releActs.iterator();
			while (releActIter.hasNext()) {
				String releActKey = (String) releActIter.next();
				activities.remove(releActKey);
			}

			Iterator fromKeyIter = new ArrayList(transitionByFroms.keySet()).iterator();
			while (fromKeyIter.hasNext()) {
				String key = (String) fromKeyIter.next();
				// These keys are ptid + activity DID, so a prefix match selects them. For ptid
				// "12", the key "12A5" is removed. The length check keeps a key exactly equal to
				// "12" from matching.
				if (key.startsWith(ptid)
						&& key.trim().length() > ptid.trim().length()) {
					releTranfroms.add(key);
				}
			}
			Iterator releFromIter = releTranfroms.iterator();
			while (releFromIter.hasNext()) {
				String releFromKey = (String) releFromIter.next();
				transitionByFroms.remove(releFromKey);
			}

			List releAtids = new ArrayList();
			Iterator atidKeyIter = new ArrayList(atids.keySet()).iterator();
			while (atidKeyIter.hasNext()) {
				String key = (String) atidKeyIter.next();
				// The same prefix rule applies to atids keys, which have the form ptid + adid.
				if (key.startsWith(ptid)
						&& key.trim().length() > ptid.trim().length()) {
					releAtids.add(key);
				}
			}
			Iterator releAtidIter = releAtids.iterator();
			while (releAtidIter.hasNext()) {
				String releAtidKey = (String) releAtidIter.next();
				atids.remove(releAtidKey);
			}
		} catch (Exception ex) {
			// Failures are printed and rethrown with only the message text kept.
			ex.printStackTrace();
			throw new MFFoundationException(ex.getMessage());
		}
	}

	/**
	 * Returns the transition map for a process. Non-custom processes are served from
	 * processTransitions, and the same Map instance is handed to every caller.
	 */
	public Map getProcessTransitions(String ptid, Connection conn) {
		if (!isCusTemplate(ptid)) {
			Map transitions = (Map) processTransitions.get(ptid);
			if (transitions != null) {
				return transitions;
			}

			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			transitions = new HashMap();
			// The store fills the given HashMap in place instead of returning one. The cast is
			// sound because the map was just created as a HashMap.
			templateStore.getProcessTransitions(ptid, (HashMap) transitions,
					conn);
			// The map is cached even when the store added nothing, so an empty result is also
			// served from memory until cleanUpMemoryProcess runs.
			processTransitions.put(ptid, transitions);
			return transitions;
		} else {
			// Custom ids get a freshly filled map on every call, and nothing is kept.
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			HashMap transitions = new HashMap();
			templateStore
					.getProcessTransitions(ptid, transitions, conn);
			return transitions;
		}
	}

	/**
	 * Returns the process template for a ptid, loading and caching it on a miss.
	 */
	public WorkflowProcess getProcessTempl(String ptid, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		if (isCusTemplate(ptid)) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			// The custom path returns the store's result as is, so it can return null instead of
			// throwing.
			WorkflowProcess process = templateStore.getProcessTempl(ptid, conn);
			return process;
		}
		// Concatenating "" turns a null ptid into the key "null" instead of failing in the lookup.
		WorkflowProcess process = (WorkflowProcess) processes.get(ptid + "");
		if (process == null) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			process = templateStore.getProcessTempl(ptid, conn);
			// Only a found process is cached, so a missing ptid goes back to the store on every
			// call.
			if (process != null)
				setProcessTempl(ptid + "", process);
		}
		// For non-custom ids, a process missing from both cache and store ends in this exception.
		if (process == null)
			throw new MFFoundationException(
					"unable get the process, the process doesn't exist");
		return process;
	}

	/**
	 * Builds a new map from data field name to description on each call, using the process
	 * template from getProcessTempl.
	 */
	public Map getProcessDataNameMap(String ptid, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		HashMap map = new HashMap();
		WorkflowProcess process = this.getProcessTempl(ptid, conn);
		List dataFields = process.getDataFields();
		Iterator iter = dataFields.iterator();
		while (iter.hasNext()) {
			DataField dataField = (DataField) iter.next();
			// Fields without a description are left out. Two fields with the same name leave the
			// later description in the map.
			if (dataField.getDescription() != null) {
				map.put(dataField.getName(), dataField.getDescription());
			}
		}
		return map;
	}

	public WorkflowProcess getLatestProcessTempl(String pdid, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
		// The store resolves the definition id to the ptid of its newest template. The template
		// itself then goes through the normal cached lookup.
		String ptid = templateStore.getLatestPTIDByPDID(pdid, conn);
		WorkflowProcess process = getProcessTempl(ptid, conn);
		
		// This check matters only on the custom path, where getProcessTempl can return null. The
		// non-custom path has already thrown by then.
		if (process == null)
			throw new MFFoundationException(
					"unable get lastest process template, the process doesn't exist");
		// The process is stored again under its own PTID. This also puts custom processes reached
		// by this route into the processes table.
		setProcessTempl(process.getPTID() + "", process);
		return process;
	}

	/**
	 * Synchronized on this instance on top of the Hashtable's own per-call locking. Instances are
	 * different locks, so this does not order writes made through different instances.
	 */
	private synchronized void setProcessTempl(String ptidStr,
			WorkflowProcess process) {
		processes.put(ptidStr, process);
	}

	public Activity getActivityTempl(String atid, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		if (isCusTemplate(atid)) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			Activity activity = templateStore.getActivityTempl(atid, conn);
			return activity;
		}
		Activity activity = (Activity) activities.get(atid + "");
		if (activity == null) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			activity = templateStore.getActivityTempl(atid, conn);
			// setActivityTempl ignores null, so an unknown atid is queried from the store again
			// each time, and null is returned without an exception.
			setActivityTempl(atid, activity);
		}
		return activity;
	}

	private synchronized void setActivityTempl(String atidStr, Activity activity) {
		if (activity != null)
			activities.put(atidStr, activity);
	}

	/**
	 * Finds an activity by process tid and activity definition id. It first goes through the atids
	 * table, then falls back to the store. Either way, an activity that is not found raises
	 * MFFoundationException.
	 */
	public Activity getActivityTempl(String ptid, String adid, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		if (isCusTemplate(ptid)) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			Activity activity = templateStore.getActivityTempl(ptid, adid, conn);
			if (activity == null)
				throw new MFFoundationException(
						"unable get the activity, the activity doesn't exist");
			return activity;
		}
		// The lookup key is the plain concatenation, e.g. ptid "P1" with adid "A3" gives "P1A3".
		String idStr = ptid + adid;
		String atid = (String) atids.get(ptid + adid + "");
		Activity activity = null;
		// A known atid means the activity was loaded before. The activity is taken from the
		// activities table, or reloaded by atid if it has since been removed from there.
		if (atid != null) {
			activity = (Activity) activities.get(atid);
			if (activity == null) {
				// The single-argument lookup also caches what it loads.
				activity = getActivityTempl(atid, conn);
			}
		} else {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			activity = templateStore.getActivityTempl(ptid, adid, conn);
		}

		if (activity == null)
			throw new MFFoundationException(
					"unable get the activity, the activity doesn't exist");
		// The ptid + adid to atid mapping is written only the first time. After that both tables
		// point at the same activity.
		if (atid == null)
			setAtid(idStr, activity.getATID());
		// Cached under the activity's own ATID, the key the single-argument getter reads.
		setActivityTempl(activity.getATID() + "", activity);
		return activity;
	}

	private synchronized void setAtid(String atidStr, String atid) {
		atids.put(atidStr, atid);
	}

	/**
	 * Looks up a transition by its own tid. Unlike the activity getter, it throws when nothing is
	 * found, on both the custom and non-custom paths.
	 */
	public Transition getTransitionTmplById(String transitionTID, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		if (isCusTemplate(transitionTID)) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			Transition transition = templateStore.getTransitionTmpl(
					transitionTID, conn);
			if (transition == null)
				throw new MFFoundationException(
						"unable get the transition, the transition doesn't exist");
			return transition;
		}
		// As with processes, appending "" makes a null tid the key "null".
		Transition transition = (Transition) transitions.get(transitionTID + "");
		if (transition == null) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			transition = templateStore.getTransitionTmpl(transitionTID, conn);
		}
		if (transition == null)
			throw new MFFoundationException(
					"unable get the transition, the transition doesn't exist");
		// The transition is written back on every successful call, including cache hits.
		setTransitionTempl(transitionTID + "", transition);
		return transition;
	}

	private synchronized void setTransitionTempl(String transitionTIDStr,
			Transition transition) {
		transitions.put(transitionTIDStr, transition);
	}

	/**
	 * Finds a transition by process tid, bdid and tdid through the transitionIds table. It returns
	 * null instead of throwing when nothing is found.
	 */
	public Transition getTransitionTmplById(String ptid, String bdid,
			String tdid, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		if (isCusTemplate(ptid)) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			// The custom path passes bdid to the store as received, without the "0" default below.
			Transition transition = templateStore.getTransitionTmpl(ptid, bdid,
					tdid, conn);
			return transition;
		}
		// A null or blank bdid becomes "0" before the key is built, e.g. ptid "P1", bdid "" and
		// tdid "T2" give the key "P10T2".
		if (bdid == null || bdid.trim().length() == 0)
			bdid = "0";
		Transition transition = null;
		String idStr = ptid + bdid + tdid;
		String ttid = (String) transitionIds.get(idStr);
		// When a ttid is known for the key, the transition is read from the transitions table
		// only, and the store is not queried on this branch.
		if (ttid != null) {
			transition = (Transition) transitions.get(ttid);
		} else {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			transition = templateStore.getTransitionTmpl(ptid, bdid, tdid, conn);
		}
		if (transition != null) {
			if (ttid != null) {
				setTransitionId(idStr, ttid);
			}
			setTransitionTempl(ttid + "", transition);
		}
		return transition;
	}

	private synchronized void setTransitionId(String transitionTIDStr,
			String ttid) {
		transitionIds.put(transitionTIDStr, ttid);
	}

	/**
	 * Returns the transitions that leave one activity of a process, cached as a List under ptid +
	 * activityDID.
	 */
	public List getTransitionTmplByFrom(String ptid, String activityDID,
			Connection conn) throws TemplateNotExist, MFFoundationException {
		if (isCusTemplate(ptid)) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			List transitions = templateStore.getTransitionTmplByFromId(ptid,
					activityDID, conn);
			return transitions;
		}
		List transitions = (List) transitionByFroms.get(ptid + activityDID);
		if (transitions == null) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			transitions = templateStore.getTransitionTmplByFromId(ptid,
					activityDID, conn);
		}
		// A null from the store becomes a new empty list, which is not cached, so the store is
		// asked again next time.
		if (transitions == null)
			return new ArrayList();
		// A loaded or cached list is written back, and the same List instance is shared by all
		// callers.
		setTransitionTmplByFrom(ptid + activityDID, transitions);
		return transitions;
	}

	private synchronized void setTransitionTmplByFrom(String idStr, List transitions) {
		transitionByFroms.put(idStr, transitions);
	}

	/**
	 * Package lookup used by the type declaration helpers. It caches non-custom packages and
	 * throws when one is missing.
	 */
	private com.gallarel.template.object.Package getPackage(String pkgtid,
			Connection conn) throws TemplateNotExist, MFFoundationException {
		if (isCusTemplate(pkgtid)) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			com.gallarel.template.object.Package pkg = templateStore.getPackage(
					pkgtid, conn);
			// The custom path may return null; getTypeDeclaration checks for that.
			return pkg;
		}
		com.gallarel.template.object.Package pkg = (com.gallarel.template.object.Package) packages
				.get(pkgtid + "");
		if (pkg == null) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			pkg = templateStore.getPackage(pkgtid, conn);
		}
		if (pkg == null)
			throw new MFFoundationException(
					"unable get the package, the package doesn't exist");
		setPackage(pkgtid + "", pkg);
		return pkg;
	}

	private synchronized void setPackage(String pkgtidStr,
			com.gallarel.template.object.Package pkg) {
		packages.put(pkgtidStr, pkg);
	}

	/**
	 * Builds a new DataStruct from the type declaration structdid in package pkgtid. The
	 * declaration's members are expanded by constructDataStruct.
	 */
	public DataStruct getDataStruct(String pkgtid, String structdid,
			Connection conn) throws TemplateNotExist, MFFoundationException {
		// first to get current TypeDeclaration
		try {
			TypeDeclaration typeDeclaration = this.getTypeDeclaration(pkgtid,
					structdid, conn);
			DataStruct dataStruct = new DataStruct();
			String typeName = "";
			// If no declaration exists for structdid, an empty DataStruct without a name is
			// returned instead of an error.
			if (typeDeclaration != null) {
				typeName = typeDeclaration.getName();
				dataStruct.setName(typeName);
				this.constructDataStruct(pkgtid, typeDeclaration, dataStruct,
						typeName, conn);
			}
			return dataStruct;
		} catch (MFFoundationException e) {
			log.fatal("unable to get DataStruct template pkgtid#" + pkgtid
					+ " structdid is: " + structdid, e);
			throw new MFFoundationException("unable get the DataStruct", e);
		}
	}

	/**
	 * Resolves a participant id to its name through the package's humans map. The type argument
	 * appears only in the failure log message.
	 */
	public String getParticipantName(String pkgtid, String participantId,
			int type, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		if (isCusTemplate(pkgtid)) {
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			com.gallarel.template.object.Package pkg = templateStore.getPackage(
					pkgtid, conn);
			if (pkg == null)
				throw new MFFoundationException(
						"unable get the package, the package doesn't exist");
			// A participant id that is not in the humans map yields null, not an exception.
			String participantName = (String) pkg.getHumans().get(participantId);
			return participantName;
		}
		try {
			com.gallarel.template.object.Package pkg = (com.gallarel.template.object.Package) packages
					.get(pkgtid + "");
			if (pkg == null) {
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				pkg = templateStore.getPackage(pkgtid, conn);
				// The package is cached under pkgtid, the same string the lookup uses whenever
				// pkgtid is not null.
				if (pkg != null)
					setPackage(pkgtid, pkg);
			}
			if (pkg == null)
				throw new MFFoundationException(
						"unable get the package, the package doesn't exist");
			String participantName = (String) pkg.getHumans().get(participantId);
			return participantName;
		} catch (MFFoundationException e) {
			log.fatal("unable to get human name pkgtid#" + pkgtid
					+ " humanId is: " + participantId + ", type is: " + type,
					e);
			throw new MFFoundationException("unable get the DataStruct", e);
		}
	}

	/**
	 * Returns a read-only container for struct structdid. The prototype is built once per package
	 * and struct, then stored on the Package object, and each caller gets a clone.
	 */
	public BasicReadOnlyContainer getInContainer(String pkgtid, String structdid,
			Connection conn) throws TemplateNotExist, MFFoundationException {
		try {
			com.gallarel.template.object.Package pkg = null;

			// A custom package is fetched fresh from the store, so its container prototype is
			// rebuilt on every call and discarded with the package.
			if (isCusTemplate(pkgtid)) {
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				pkg = templateStore.getPackage(pkgtid, conn);
			} else {
				pkg = (com.gallarel.template.object.Package) packages
						.get(pkgtid + "");
				if (pkg == null) {
					TemplateDBStore templateStore = TemplateDAO
							.getTemplateStore();
					pkg = templateStore.getPackage(pkgtid, conn);
					if (pkg != null)
						setPackage(pkgtid, pkg);
				}
			}
			if (pkg == null)
				throw new MFFoundationException(
						"unable get the package, the package doesn't exist");

			// The package itself keeps the container prototypes, so dropping the package from the
			// packages table also drops them.
			Object readOnlyContainerObj = pkg.getInContainer(structdid);

			BasicReadOnlyContainer readOnlyContainer = null;
			if (readOnlyContainerObj == null) {
				readOnlyContainer = this.constructReadOnlyContainer(pkgtid,
						structdid, conn);
				if (readOnlyContainer == null)
					throw new MFFoundationException(
							"construct in container return null");
				pkg.setInContainer(structdid, readOnlyContainer);
			} else {
				readOnlyContainer = (BasicReadOnlyContainer) readOnlyContainerObj;
			}
			// Callers receive a clone, not the stored prototype.
			BasicReadOnlyContainer newContainer = (BasicReadOnlyContainer) readOnlyContainer
					.clone();
			return newContainer;
		} catch (MFFoundationException e) {
			log.fatal("unable to construct ReadOnlyContainer for pkgtid#"
					+ pkgtid + " structdid is: " + structdid, e);
			throw new MFFoundationException("unable get the DataStruct", e);
		}
	}

	/**
	 * Builds the prototype container the same way getDataStruct builds a DataStruct. It fills in
	 * members but does not set a name, and a missing declaration gives an empty container.
	 */
	private BasicReadOnlyContainer constructReadOnlyContainer(String pkgtid,
			String structdid, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		try {
			TypeDeclaration typeDeclaration = this.getTypeDeclaration(pkgtid,
					structdid, conn);
			BasicReadOnlyContainer readOnlyContainer = new BasicReadOnlyContainer();
			if (typeDeclaration != null) {
				this.constructDataStruct(pkgtid, typeDeclaration,
						readOnlyContainer, typeDeclaration.getName(), conn);
			}
			return readOnlyContainer;
		} catch (MFFoundationException e) {
			log.fatal("unable to construct ReadOnlyContainer for pkgtid#"
					+ pkgtid + " structdid is: " + structdid, e);
			throw new MFFoundationException("unable get the DataStruct", e);
		}
	}

	/**
	 * Output counterpart of getInContainer, using read-write containers stored on the package
	 * through setOutContainer.
	 */
	public BasicReadWriteContainer getOutContainer(String pkgtid,
			String structdid, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		try {
			com.gallarel.template.object.Package pkg = null;

			if (isCusTemplate(pkgtid)) {
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				pkg = templateStore.getPackage(pkgtid, conn);
			} else {
				pkg = (com.gallarel.template.object.Package) packages
						.get(pkgtid + "");
				if (pkg == null) {
					TemplateDBStore templateStore = TemplateDAO
							.getTemplateStore();
					pkg = templateStore.getPackage(pkgtid, conn);
					if (pkg != null)
						setPackage(pkgtid, pkg);
				}
			}
			if (pkg == null)
				throw new MFFoundationException(
						"unable get the package, the package doesn't exist");

			// The out container is looked up by the same structdid key that the in-container path
			// uses.
			Object readWriteContainerObj = pkg.getOutContainer(structdid);
			BasicReadWriteContainer readWriteContainer = null;
			if (readWriteContainerObj == null) {
				readWriteContainer = this.constructReadWriteContainer(pkgtid,
						structdid, conn);
				if (readWriteContainer == null)
					throw new MFFoundationException(
							"construct in container return null");
				pkg.setOutContainer(structdid, readWriteContainer);
			} else {
				readWriteContainer = (BasicReadWriteContainer) readWriteContainerObj;
			}
			// As with the in container, a clone is returned so the prototype stays on the package.
			BasicReadWriteContainer newContainer = (BasicReadWriteContainer) readWriteContainer
					.clone();
			return newContainer;
		} catch (MFFoundationException e) {
			log.fatal("unable to construct ReadWriteContainer for pkgtid#"
					+ pkgtid + " structdid is: " + structdid, e);
			throw new MFFoundationException("unable get the DataStruct", e);
		}
	}

	/**
	 * Builds the read-write prototype from the package's type declaration, the same way
	 * constructReadOnlyContainer builds the read-only one.
	 */
	private BasicReadWriteContainer constructReadWriteContainer(String pkgtid,
			String structdid, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		try {
			TypeDeclaration typeDeclaration = this.getTypeDeclaration(pkgtid,
					structdid, conn);
			BasicReadWriteContainer readWriteContainer = new BasicReadWriteContainer();
			if (typeDeclaration != null) {
				this.constructDataStruct(pkgtid, typeDeclaration,
						readWriteContainer, typeDeclaration.getName(), conn);
			}
			return readWriteContainer;
		} catch (MFFoundationException e) {
			log.fatal("unable to construct ReadWriteContainer for pkgtid#"
					+ pkgtid + " structdid is: " + structdid, e);
			throw new MFFoundationException("unable get the DataStruct", e);
		}
	}

	/**
	 * Fills a caller-supplied DataStruct with one member per process data field and returns
	 * nothing. Basic fields get initial values, and declared types are expanded from package
	 * pkgtid.
	 */
	public void getProcessDataStruct(String pkgtid, String ptid,
			DataStruct dataStruct, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		try {
			WorkflowProcess process = this.getProcessTempl(ptid, conn);
			List dataFields = process.getDataFields();
			Iterator ite = dataFields.iterator();
			while (ite.hasNext()) {
				DataField dataField = (DataField) ite.next();
				int length = dataField.getLength();
				String name = dataField.getName();
				// A length below 1 means a scalar member named after the field. Otherwise the loop
				// runs from 0 through length inclusive, so length 3 adds name[0] to name[3], four
				// members.
				if (length < 1) {
					setProcessDataMember(pkgtid, dataField, name, dataStruct,
							conn);
				} else {
					String keyName = null;
					for (int i = 0; i <= length; i++) {
						keyName = name + "[" + i + "]";
						setProcessDataMember(pkgtid, dataField, keyName,
								dataStruct, conn);
					}
				}
			}
		} catch (MFFoundationException e) {
			log.fatal("unable to get Process DataStruct for pkgtid#" + pkgtid
					+ " process tid is: " + ptid);
			throw new MFFoundationException("unable get the ProcessDataStruct",
					e);
		}
	}

	/**
	 * Shared by all struct builders. It resolves the package through getPackage and asks it for
	 * the declaration with the given id.
	 */
	private TypeDeclaration getTypeDeclaration(String pkgtid, String structdid,
			Connection conn) throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get TypeDeclaration for pkgtid#" + pkgtid
					+ " structdid is: " + structdid);
		}
		com.gallarel.template.object.Package pkg = this
				.getPackage(pkgtid, conn);
		// Needed for custom package ids, where getPackage may return null.
		if (pkg == null)
			throw new MFFoundationException(
					"unable get the TypeDeclaration, the Package doesn't exist");
		// May be null when the package declares no such id. getDataStruct and the container
		// builders treat that as an empty struct.
		TypeDeclaration typeDeclaration = pkg.getTypeDeclaration(structdid);
		return typeDeclaration;
	}

	/**
	 * Adds one member per schema element of the declaration to the target DataStruct, recursing
	 * into declared types. Nested elements are added to the same flat DataStruct.
	 */
	private void constructDataStruct(String pkgtid,
			TypeDeclaration typeDeclaration, DataStruct dataStruct,
			String preStr, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		try {
			// The declaration's type is assumed to be a SchemaType. Any other type causes a
			// ClassCastException, which the catch below does not handle.
			SchemaType schemaType = (SchemaType) typeDeclaration.getType();

			List eles = schemaType.getSchemaElements();
			Iterator ite = eles.iterator();
			while (ite.hasNext()) {
				SchemaElement ele = (SchemaElement) ite.next();
				String name = ele.getName();
				int length = ele.getLength();
				// Array elements follow the same rule as process data fields: length n produces
				// names [0] through [n], n + 1 members.
				if (length < 1) {
					setDataStructMember(pkgtid, ele, name, dataStruct, conn);
				} else {
					String keyName = null;
					for (int i = 0; i <= length; i++) {
						keyName = name + "[" + i + "]";

						setDataStructMember(pkgtid, ele, keyName, dataStruct,
								conn);
					}
				}
			}
		} catch (MFFoundationException e) {
			e.printStackTrace();
			log.debug("unable to construct DataStruct been called", e);
			throw new MFFoundationException("unable to construct DataStruct", e);
		}
	}

	/**
	 * Adds one schema element under the given name: a basic type gets an initial value, and a
	 * declared type is expanded.
	 */
	private void setDataStructMember(String pkgtid, SchemaElement ele,
			String name, DataStruct dataStruct, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		try {
			if (ele.getKind().getValue() == DataType.BASIC_TYPE) {
				BasicType basicType = ele.getType();
				setBasicTypeMember(basicType.getValue(), name, dataStruct);
			} else // complex type, his type is declareType
			{
				// Complex elements are resolved by declare id within the same package, and their
				// members are added through a recursive constructDataStruct call.
				String declareId = ele.getDeclareId();
				TypeDeclaration subTypeDeclaration = this.getTypeDeclaration(
						pkgtid, declareId, conn);
				constructDataStruct(pkgtid, subTypeDeclaration, dataStruct,
						name, conn);
			}
		} catch (MFFoundationException e) {
			log.fatal("set DataStructMember been called", e);
			throw new MFFoundationException("unable to set the DataStruct member", e);
		}
	}

	/**
	 * Same as setDataStructMember, but the type is read from a process DataField, whose type
	 * object is either a BasicType or a DeclaredType.
	 */
	private void setProcessDataMember(String pkgtid, DataField dataField,
			String name, DataStruct dataStruct, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		try {
			if (dataField.getDataType().getType() instanceof BasicType) {
				BasicType basicType = (BasicType) dataField.getDataType()
						.getType();
				setBasicTypeMember(basicType.getValue(), name, dataStruct);
			} else // complex type,his type is declareType
			{
				// Anything that is not a BasicType is cast to DeclaredType to get the id of the
				// declaration to expand.
				String declareId = ((DeclaredType) dataField.getDataType()
						.getType()).getId();

				TypeDeclaration subTypeDeclaration = this.getTypeDeclaration(
						pkgtid, declareId, conn);
				constructDataStruct(pkgtid, subTypeDeclaration, dataStruct,
						name, conn);
			}
		} catch (MFFoundationException e) {
			log.fatal("set Process DataMember been called", e);
			throw new MFFoundationException("unable to set the DataStruct member", e);
		}
	}

	/**
	 * Sets the initial value for a basic type code: "" for strings, 0.0 for floats, 0 for
	 * integers, 0L for longs, false for booleans.
	 */
	private void setBasicTypeMember(int basicType, String name,
			DataStruct dataStruct) throws MFFoundationException {

		switch (basicType) {
		case BasicType.STRING_TYPE:
			dataStruct.setInitialString(name, "");
			break;
		case BasicType.FLOAT_TYPE:
			dataStruct.setInitialDouble(name, 0.0);
			break;
		case BasicType.INTEGER_TYPE:
			dataStruct.setInitialInt(name, 0);
			break;
		case BasicType.LONG_TYPE:
			dataStruct.setInitialLong(name, 0L);
			break;
		// Date members start at the time this member is built, not at a fixed value.
		case BasicType.DATETIME_TYPE:
			dataStruct.setInitialDate(name, new Timestamp(System
					.currentTimeMillis()));
			break;
		case BasicType.BOOLEAN_TYPE:
			dataStruct.setInitialBoolean(name, false);
			break;
		// Any other basic type code stops the whole build with an exception.
		default:
			throw new MFFoundationException("doesn't support this type yet.");
		}
	}

	/**
	 * Returns the struct member to data field name map for a process or activity in a given
	 * direction. It is built on first use and memoized on the template object.
	 */
	public HashMap getActualParameterMap(String pkgtid, String ptid,
			String atid, int type, int mode, String structDID, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		try {
			HashMap actualParameterMap = null;
			// PROCESS is 1. Any other type value is treated as an activity, and then only atid is
			// used to find the template.
			if (type == PROCESS) {
				WorkflowProcess process = this.getProcessTempl(ptid, conn);
				if (process == null)
					throw new MFFoundationException(
							"unable get the process tid:" + ptid
									+ ", the process doesn't exist");
				// IN_MODE is 1. Any other mode value selects the output parameters.
				if (mode == IN_MODE) {
					actualParameterMap = process.getInActualParametersMap();
					if (actualParameterMap == null) {
						actualParameterMap = constructActualParameterMap(
								pkgtid, ptid, atid, type, mode, structDID, conn);
						// The map is stored on the template object. While that object stays
						// cached, later calls return it whatever structDID they pass.
						process.setInActualParametersMap(actualParameterMap);
					}
				} else {
					actualParameterMap = process.getOutActualParametersMap();
					if (actualParameterMap == null) {
						actualParameterMap = constructActualParameterMap(
								pkgtid, ptid, atid, type, mode, structDID, conn);
						process.setOutActualParametersMap(actualParameterMap);
					}
				}
			} else // ACTIVITY
			{
				Activity activity = this.getActivityTempl(atid, conn);
				if (activity == null)
					throw new MFFoundationException(
							"unable get the activity tid:" + atid
									+ ", the activity doesn't exist");
				if (mode == IN_MODE) {
					actualParameterMap = activity.getInActualParametersMap();
					if (actualParameterMap == null) {
						actualParameterMap = constructActualParameterMap(
								pkgtid, ptid, atid, type, mode, structDID, conn);
						activity.setInActualParametersMap(actualParameterMap);
					}
				} else {
					actualParameterMap = activity.getOutActualParametersMap();
					if (actualParameterMap == null) {
						actualParameterMap = constructActualParameterMap(
								pkgtid, ptid, atid, type, mode, structDID, conn);
						activity.setOutActualParametersMap(actualParameterMap);
					}
				}
			}
			return actualParameterMap;
		} catch (MFFoundationException e) {
			throw new MFFoundationException("unable get the getActualParameterMap",e);
		}
	}

	/**
	 * Input default values for an activity, built once by constructInDefaultMap and kept on the
	 * Activity object.
	 */
	public HashMap getInDefaultValueMap(String pkgtid, String ptid, String atid,
			String structDID, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		try {
			HashMap inDefaultValuesMap = null;
			Activity activity = this.getActivityTempl(atid, conn);
			if (activity == null) {
				throw new MFFoundationException(
						"unable get the activity tid:"
						+ atid
						+ ", the activity doesn't exist");
			}
			// A non-null map on the activity is returned as is. The pkgtid, ptid and structDID
			// arguments matter only when it is first built.
			inDefaultValuesMap = activity.getInDefaultValuesMap();
			if (inDefaultValuesMap == null) {
				inDefaultValuesMap = constructInDefaultMap(pkgtid, ptid, atid,
						structDID, conn);
				activity.setInDefaultValuesMap(inDefaultValuesMap);
			}
			return inDefaultValuesMap;
		} catch (MFFoundationException e) {
			e.printStackTrace();
			throw new MFFoundationException("unable get the getActualParameterMap", e);
		}
	}

	/**
	 * Output default values for an activity, built once by constructOutDefaultMap and kept on the
	 * Activity object.
	 */
	public HashMap getOutDefaultValueMap(String pkgtid, String ptid,
			String atid, String structDID, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		try {
			HashMap outDefaultValuesMap = null;
			Activity activity = this.getActivityTempl(atid, conn);
			if (activity == null) {
				throw new MFFoundationException(
						"unable get the activity tid:"
						+ atid
						+ ", the activity doesn't exist");
			}
			outDefaultValuesMap = activity.getOutDefaultValuesMap();
			if (outDefaultValuesMap == null) {
				outDefaultValuesMap = constructOutDefaultMap(pkgtid, ptid, atid,
						structDID, conn);
				activity.setOutDefaultValuesMap(outDefaultValuesMap);
			}
			// Logged at debug level without an isDebugEnabled guard, so the string concatenation
			// runs on every call.
			log.debug(" the out default value map is:"+outDefaultValuesMap);
			return outDefaultValuesMap;
		} catch (MFFoundationException e) {
			e.printStackTrace();
			throw new MFFoundationException(
					"unable get the getActualParameterMap", e);
		}
	}

	/**
	 * Process-level input default values, memoized on the WorkflowProcess object like the activity
	 * maps.
	 */
	public HashMap getInDefaultValueMapOfProcess(String pkgtid, String ptid,
			String structDID, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		try {
			HashMap inDefaultValuesMap = null;
			WorkflowProcess process = this.getProcessTempl(ptid, conn);
			if (process == null) {
				throw new MFFoundationException(
						"unable get the process by tid:"
						+ ptid
						+ ", the process doesn't exist");
			}
			inDefaultValuesMap = process.getInDefaultValuesMap();
			if (inDefaultValuesMap == null) {
				inDefaultValuesMap = constructInDefaultMapOfProcess(pkgtid,
						ptid, structDID, conn);
				process.setInDefaultValuesMap(inDefaultValuesMap);
			}
			return inDefaultValuesMap;
		} catch (MFFoundationException e) {
			e.printStackTrace();
			throw new MFFoundationException(
					"unable get the getActualParameterMap", e);
		}
	}

	/**
	 * Process-level output default values, memoized on the WorkflowProcess object.
	 */
	public HashMap getOutDefaultValueMapOfProcess(String pkgtid, String ptid,
			String structDID, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		try {
			HashMap outDefaultValuesMap = null;
			WorkflowProcess process = this.getProcessTempl(ptid, conn);
			if (process == null) {
				throw new MFFoundationException(
						"unable get the process by tid:"
						+ ptid
						+ ", the process doesn't exist");
			}
			outDefaultValuesMap = process.getOutDefaultValuesMap();
			if (outDefaultValuesMap == null) {
				outDefaultValuesMap = constructOutDefaultMapOfProcess(pkgtid,
						ptid, structDID, conn);
				process.setOutDefaultValuesMap(outDefaultValuesMap);
			}
			return outDefaultValuesMap;
		} catch (MFFoundationException e) {
			e.printStackTrace();
			throw new MFFoundationException(
					"unable get the getActualParameterMap", e);
		}
	}

	/**
	 * Builds the member to data field name mapping for one parameter list. The DataStruct for
	 * structDID supplies the member names, and the process supplies the data field names.
	 */
	private HashMap constructActualParameterMap(String pkgtid, String ptid,
			String atid, int type, int mode, String structDID, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		try {
			WorkflowProcess process = null;
			process = this.getProcessTempl(ptid, conn);
			Activity activity = null;
			// The activity is loaded only for ACTIVITY. For any other type value it stays null.
			if (type == ACTIVITY) {
				activity = this.getActivityTempl(atid, conn);
			}

			process.getDataFields();

			// The struct is rebuilt from the package here. Only its member keys are used below.
			DataStruct dataStruct = this.getDataStruct(pkgtid, structDID, conn);
			List actualParameters = null;
			if (type == PROCESS) {
				if (mode == IN_MODE)
					actualParameters = process.getInputActualParamers();
				else
					actualParameters = process.getOutputActualParamers();
			} else {
				if (mode == IN_MODE) {
					// A block activity takes its parameters from the block. An implementation
					// activity takes them from its Tool or SubFlow. Any other activity type leaves
					// the list null.
					if (activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
						actualParameters = activity.getBlockActivity()
								.getInputActualParamers();
					}
					if (activity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
						if (activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
							actualParameters = ((Tool) activity
									.getImplementation()).getInputActualParamers();
						}
						if (activity.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE) {
							actualParameters = ((SubFlow) activity
									.getImplementation()).getInputActualParamers();
						}
					}
				} else {
					if (activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
						actualParameters = activity.getBlockActivity()
								.getOutputActualParamers();
					}
					if (activity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
						if (activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
							actualParameters = ((Tool) activity
									.getImplementation()).getOutputActualParamers();
						}
						if (activity.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE) {
							actualParameters = ((SubFlow) activity
									.getImplementation()).getOutputActualParamers();
						}
					}
				}
			}

			// With no parameter list, the result is an empty map, and that empty map is still
			// memoized by the caller.
			HashMap mappingMap = new HashMap();
			if (actualParameters == null)
				return mappingMap;
			Iterator ite = actualParameters.iterator();
			while (ite.hasNext()) {
				ActualParameter actualParameter = (ActualParameter) ite.next();
				String dfDID = actualParameter.getValue();
				// Only parameters bound to a data field DID that exists in the process are mapped.
				if (dfDID != null && dfDID.trim().length() > 0) {
					if (process.getDataField(dfDID) != null) {
						String dfName = process.getDataField(dfDID).getName();
						String memName = actualParameter.getStructId();
						// The scan keeps only the member key equal to the parameter's struct id,
						// so each parameter adds at most one entry. Example: struct id "amount"
						// bound to field df7 named "orderAmount" gives "amount" to "orderAmount".
						Set structSet = dataStruct.getMemberElement().keySet();
						Iterator iteStruct = structSet.iterator();
						while (iteStruct.hasNext()) {
							String structKey = (String) iteStruct.next();
							String start = memName;
							if (structKey.equals(start)) {
								mappingMap.put(structKey, dfName);
							}
						}
					}
				}
			}
			return mappingMap;
		} catch (MFFoundationException e) {
			throw new MFFoundationException(
					"unable get the getActualParameterMap", e);
		}
	}

	/**
	 * Builds the input default value map for an activity from the same parameter list that
	 * constructActualParameterMap would choose in input mode.
	 */
	private HashMap constructInDefaultMap(String pkgtid, String ptid,
			String atid, String structDID, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get Input Defalut Value Map been called for pkgtid is:"
					+ pkgtid + " ptid is: " + ptid + " atid is: " + atid
					+ " structDID is: " + structDID);
		}
		try {
			WorkflowProcess process = null;
			process = this.getProcessTempl(ptid, conn);
			Activity activity = null;
			activity = this.getActivityTempl(atid, conn);

			DataStruct dataStruct = this.getDataStruct(pkgtid, structDID, conn);
			List actualParameters = null;

			if (activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
				actualParameters = activity.getBlockActivity()
						.getInputActualParamers();
			}
			if (activity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
				if (activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
					actualParameters = ((Tool) activity.getImplementation())
							.getInputActualParamers();
				}
				if (activity.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE) {
					actualParameters = ((SubFlow) activity.getImplementation())
							.getInputActualParamers();
				}
			}
			// Without a parameter list, an empty map is returned and memoized.
			HashMap defaultValuesMap = new HashMap();
			if (actualParameters == null)
				return defaultValuesMap;

			Iterator ite = actualParameters.iterator();
			while (ite.hasNext()) {
				ActualParameter actualParameter = (ActualParameter) ite.next();
				String dfDID = actualParameter.getValue();
				String defaultValue = actualParameter.getDefaultValue();

				// only process-static-variable and real default value were
				// wanted
				if (defaultValue != null
						&& defaultValue.trim().length() > 0
						&& (dfDID == null || dfDID.trim().length() == 0)) {
					// As above, the value is stored only under the member key equal to the struct
					// id, e.g. struct id "qty" with default "1" gives "qty" to "1" when the struct
					// has a member "qty".
					String memName = actualParameter.getStructId();
					Set structSet = dataStruct.getMemberElement().keySet();
					Iterator iteStruct = structSet.iterator();
					while (iteStruct.hasNext()) {
						String structKey = (String) iteStruct.next();
						String start = memName;
						if (structKey.equals(start)) {
							defaultValuesMap.put(structKey, defaultValue);
						}
					}
				}
			}
			return defaultValuesMap;
		} catch (MFFoundationException e) {
			throw new MFFoundationException(
					"unable get the getActualParameterMap", e);
		}
	}

	/**
	 * Process input defaults are taken from the process's own input parameters, with no activity
	 * lookup.
	 */
	private HashMap constructInDefaultMapOfProcess(String pkgtid, String ptid,
			String structDID, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get Input Defalut Value Map been called for pkgtid is:"
					+ pkgtid + " ptid is: " + ptid + " structDID is: "
					+ structDID);
		}
		try {
			WorkflowProcess process = this.getProcessTempl(ptid, conn);

			DataStruct dataStruct = this.getDataStruct(pkgtid, structDID, conn);
			List actualParameters = process.getInputActualParamers();
			HashMap defaultValuesMap = new HashMap();
			if (actualParameters == null)
				return defaultValuesMap;

			Iterator ite = actualParameters.iterator();
			while (ite.hasNext()) {
				ActualParameter actualParameter = (ActualParameter) ite.next();
				actualParameter.getValue();
				String defaultValue = actualParameter.getDefaultValue();

				// Unlike the activity input version, a parameter is kept even when it is also
				// bound to a data field, as long as its default is non-blank.
				if (defaultValue != null && defaultValue.trim().length() > 0) {
					String memName = actualParameter.getStructId();
					Set structSet = dataStruct.getMemberElement().keySet();
					Iterator iteStruct = structSet.iterator();
					while (iteStruct.hasNext()) {
						String structKey = (String) iteStruct.next();
						String start = memName;
						if (structKey.equals(start)) {
							defaultValuesMap.put(structKey, defaultValue);
						}
					}
				}
			}
			return defaultValuesMap;
		} catch (MFFoundationException e) {
			throw new MFFoundationException(
					"unable get the getActualParameterMap", e);
		}
	}

	/**
	 * Process output defaults, built from the process's output parameters with the same filtering
	 * as the input version.
	 */
	private HashMap constructOutDefaultMapOfProcess(String pkgtid, String ptid,
			String structDID, Connection conn) throws TemplateNotExist,
			MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get Output Defalut Value Map been called for pkgtid is:"
					+ pkgtid + " ptid is: " + ptid + " structDID is: "
					+ structDID);
		}
		try {
			WorkflowProcess process = this.getProcessTempl(ptid, conn);

			DataStruct dataStruct = this.getDataStruct(pkgtid, structDID, conn);
			List actualParameters = process.getOutputActualParamers();
			HashMap defaultValuesMap = new HashMap();
			if (actualParameters == null)
				return defaultValuesMap;

			Iterator ite = actualParameters.iterator();
			while (ite.hasNext()) {
				ActualParameter actualParameter = (ActualParameter) ite.next();
				actualParameter.getValue();
				String defaultValue = actualParameter.getDefaultValue();

				// Any non-blank default value counts, whether or not the parameter is bound to a
				// data field.
				if (defaultValue != null && defaultValue.trim().length() > 0) {
					String memName = actualParameter.getStructId();
					Set structSet = dataStruct.getMemberElement().keySet();
					Iterator iteStruct = structSet.iterator();
					while (iteStruct.hasNext()) {
						String structKey = (String) iteStruct.next();
						String start = memName;
						if (structKey.equals(start)) {
							defaultValuesMap.put(structKey, defaultValue);
						}
					}
				}
			}
			return defaultValuesMap;
		} catch (MFFoundationException e) {
			throw new MFFoundationException(
					"unable get the getActualParameterMap", e);
		}
	}

	/**
	 * Output default values for an activity, taking parameters from the block or the Tool/SubFlow
	 * implementation.
	 */
	private HashMap constructOutDefaultMap(String pkgtid, String ptid,
			String atid, String structDID, Connection conn)
			throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get Output Defalut Value Map been called for pkgtid is:"
					+ pkgtid + " ptid is: " + ptid + " atid is: " + atid
					+ " structDID is: " + structDID);
		}
		try {
			WorkflowProcess process = null;
			process = this.getProcessTempl(ptid, conn);
			Activity activity = null;
			activity = this.getActivityTempl(atid, conn);

			DataStruct dataStruct = this.getDataStruct(pkgtid, structDID, conn);
			List actualParameters = null;
			// The branches are chained with else-if here, while the input builder uses two
			// separate ifs. Each activity still reaches at most one source.
			if (activity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
				actualParameters = activity.getBlockActivity()
						.getOutputActualParamers();
			} else if (activity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
				if (activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
					actualParameters = ((Tool) activity.getImplementation())
							.getOutputActualParamers();
				}
				if (activity.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE) {
					actualParameters = ((SubFlow) activity.getImplementation())
							.getOutputActualParamers();
				}
			}
			HashMap defaultValuesMap = new HashMap();
			if (actualParameters == null) {
				return defaultValuesMap;
			}
			Iterator ite = actualParameters.iterator();
			while (ite.hasNext()) {
				ActualParameter actualParameter = (ActualParameter) ite.next();
				actualParameter.getValue();
				String defaultValue = actualParameter.getDefaultValue();

				// As with process outputs, data field binding is not checked; only a non-blank
				// default is required.
				if (defaultValue != null && defaultValue.trim().length() > 0) {
					String memName = actualParameter.getStructId();
					Set structSet = dataStruct.getMemberElement().keySet();
					Iterator iteStruct = structSet.iterator();
					while (iteStruct.hasNext()) {
						String structKey = (String) iteStruct.next();
						String start = memName;
						if (structKey.equals(start)) {
							defaultValuesMap.put(structKey, defaultValue);
						}
					}
				}
			}
			return defaultValuesMap;
		} catch (MFFoundationException e) {
			throw new MFFoundationException(
					"unable get the getActualParameterMap", e);
		}
	}

	/**
	 * Swimlines are not cached. Each call has the store fill a new list, and a SQLException from
	 * the store reaches the caller unchanged.
	 */
	public List getSwimlines(String ptid, String actSetDid, Connection conn)
			throws SQLException {
		log.debug("try to get swimlines for ptid is: " + ptid
				+ " actSetDid is: " + actSetDid);
		TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
		List swimlines = new ArrayList();
		templateStore.getSwimlines(ptid, actSetDid, swimlines, conn);
		return swimlines;
	}

	/**
	 * Selectors for the type and mode arguments. Type 1 means process and anything else means
	 * activity; mode 1 means input and anything else means output.
	 */
	private int PROCESS = 1;
	private int ACTIVITY = 2;
	private int IN_MODE = 1;
	private int OUT_MODE = 2;
	private String IN_DEFAULT_VALUE = "MF_IN_DV";
}
