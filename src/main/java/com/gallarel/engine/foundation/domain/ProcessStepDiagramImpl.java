/*
 * Holds the activity instances of one process run and walks them to find which
 * interactive-application instances follow a given instance. Every lookup is a linear scan of
 * allActInses, which setAllActInses must fill first, and links between instances exist only as ids
 * inside each instance's fromActInsId string. getFollowingActInses seeds an empty list and passes
 * it to a private recursive walk that steps through block, subflow and end-activity instances. The
 * walk appends to that shared list only instances of the interactive-application type.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.instance.activity.ActivityInsType;
import com.gallarel.api.diagram.ProcessStepDiagram;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessStepDiagramImpl implements ProcessStepDiagram,
Serializable {
	ActivityInstanceVO startActInstance;

	ActivityInstanceVO stopActInstance;

	/**
	 * The list every lookup scans; setAllActInses stores the caller's list itself, so later
	 * changes to that list show up here.
	 */
	List allActInses = new ArrayList();

	HashMap userIdNameMap = new HashMap();
	/**
	 * @return 返回 startActIns。
	 */
	public ActivityInstanceVO getStartActIns() {
		return startActInstance;
	}

	/**
	 * @param startActIns
	 *            要设置的 startActIns。
	 */
	public void setStartActIns(ActivityInstanceVO startActIns) {
		this.startActInstance = startActIns;
	}

	/**
	 * @return 返回 allActInses。
	 */
	public List getAllActInses() {
		return allActInses;
	}

	/**
	 * @param allActInses
	 *            要设置的 allActInses。
	 */
	public void setAllActInses(List allActInses) {
		this.allActInses = allActInses;
		Iterator iter = this.allActInses.iterator();
		while (iter.hasNext()) {
			ActivityInstanceVO actIns = (ActivityInstanceVO) iter.next();
			String fromActId = actIns.getFromActInsId();

		}
	}

	/**
	 * Returns the first instance in list order whose aiid equals actInsId, or null when none does;
	 * each listed instance needs a non-null aiid because equals is called on it.
	 */
	public ActivityInstanceVO getActInstanceById(String actInsId) {
		Iterator iter = this.allActInses.iterator();
		while (iter.hasNext()) {
			ActivityInstanceVO actIns = (ActivityInstanceVO) iter.next();
			if (actIns.getAiid().equals(actInsId))
				return actIns;
		}
		return null;
	}

	/**
	 *
	 * @param fromActInsId
	 * @param actInsId
	 * @param executor
	 * @return List following ActivityInstance
	 */
	public List getFollowingActInses(String fromActInsId, String actInsId,
			String executor) {
		List followingActInses = new ArrayList();
		// The private overload takes executor before actInsId, so the arguments are reordered
		// here; the recursion fills the list in place, and the list may come back empty.
		getFollowingActInses(fromActInsId, executor, actInsId,
				followingActInses);
		return followingActInses;
	}

	/**
	 * fromActInsId is where the walk came from and actInsId is the instance being passed through.
	 * Each call finds both instances, then takes one case: leaving a block or subflow, finishing
	 * an end activity inside one, entering a subflow, or following ordinary successors.
	 */
	private void getFollowingActInses(String fromActInsId, String executor,
			String actInsId, List followingActInses) {
		ActivityInstanceVO fromActIns = null;
		ActivityInstanceVO curActIns = null;
		Iterator iter = this.allActInses.iterator();
		while (iter.hasNext()) {
			ActivityInstanceVO actIns = (ActivityInstanceVO) iter.next();
			// An instance is the source when its aiid equals fromActInsId, occurs in it followed
			// by ";", or occurs followed by executor. With "A1;A2;" both A1 and A2 match and the
			// later one in the list wins; with executor "u1", "A1u1" matches A1.
			if (actIns.getAiid().equals(fromActInsId)
					|| (fromActInsId != null && (fromActInsId.indexOf(actIns
							.getAiid()
							+ ";") >= 0))
							|| (actIns.getAiid() + executor).equals(fromActInsId)
							|| (fromActInsId != null && (fromActInsId.indexOf(actIns
									.getAiid()
									+ executor) >= 0)))
				// fromActInsId may hold several instance ids
				fromActIns = actIns;
			else if (actIns.getAiid().equals(actInsId))
				curActIns = actIns;
		}
		// An id that is not in the list ends the walk with nothing added.
		if (curActIns == null)
			return;
		// deal with subflow start activity here
		if (fromActIns != null
				&& ((curActIns
						.getActivityType().getValue() == ActivityInsType._BLOCK_TYPE && actInsId
						.equals(fromActIns.getBiid())) || (curActIns
						.getActivityType().getValue() == ActivityInsType._IMPL_SUBFLOW_TYPE && actInsId
						.equals(fromActIns.getSubflowIID())))) {
			iter = this.allActInses.iterator();
			while (iter.hasNext()) {
				ActivityInstanceVO actIns = (ActivityInstanceVO) iter.next();
				String fromIds = actIns.getFromActInsId();
				// first activity outside the block or subflow that follows it
				if (((curActIns.getActivityType().getValue() == ActivityInsType._BLOCK_TYPE && !actInsId
						.equals(actIns.getBiid())) || (curActIns
						.getActivityType().getValue() == ActivityInsType._IMPL_SUBFLOW_TYPE && !actInsId
						.equals(actIns.getSubflowIID())))
						&& (actInsId
								.equals(fromIds) || (fromIds != null && (fromIds
										.indexOf(actInsId + ";") >= 0 || fromIds
										.indexOf(actInsId + executor) >= 0)))) {
					// Only the first outside successor in list order is used, and the walk stops
					// here whether or not one was found.
					if (actIns.getActivityType().getValue() != ActivityInsType._IMPL_INTERACTIVE_APP_TYPE)
						getFollowingActInses(actInsId, executor, actIns
								.getAiid(), followingActInses);
					else
						followingActInses.add(actIns);
					return;
				}
			}
			return;
		}
		// An end activity inside a block hands over to its enclosing block, with the end activity
		// as source, so the block-exit case above applies next; block membership is checked before
		// subflow membership.
		if (curActIns.IsEndActivity() == 1 && curActIns.getBiid() != null) {
			getFollowingActInses(actInsId, executor, curActIns.getBiid(),
					followingActInses);
			return;
		}
		if (curActIns.IsEndActivity() == 1
				&& curActIns.getSubflowIID() != null) {
			getFollowingActInses(actInsId, executor, curActIns.getSubflowIID(),
					followingActInses);
			return;
		}

		// route on subflow instance
		if (fromActIns != null && !actInsId.equals(fromActIns.getSubflowIID())
				&& curActIns.getActivityType() != null
				&& curActIns.getActivityType().getValue() == ActivityInsType._IMPL_SUBFLOW_TYPE) {
			iter = this.allActInses.iterator();
			while (iter.hasNext()) {
				ActivityInstanceVO actIns = (ActivityInstanceVO) iter.next();
				if (curActIns.getAiid().equals(actIns.getSubflowIID())
						&& actIns.getFromActInsId() != null
						&& actIns.getFromActInsId().indexOf(
								curActIns.getAiid() + ";") >= 0) {

					getFollowingActInses(actInsId, executor, actIns.getAiid(),
							followingActInses);
				}
			}

			return;
		}

		// Ordinary case: visit each instance that names the current one as its source, with the
		// same matching rules as the source lookup.
		iter = this.allActInses.iterator();
		while (iter.hasNext()) {
			ActivityInstanceVO actIns = (ActivityInstanceVO) iter.next();
			String fromIds = actIns.getFromActInsId();
			if ((actInsId.equals(fromIds)
					|| (fromIds != null && (fromIds.indexOf(actInsId
							+ ";") >= 0))
							|| (actInsId + executor).equals(fromIds) || (fromIds != null && (fromIds
									.indexOf(actInsId + executor) >= 0)))) {
				if (curActIns.getActivityType().getValue() == ActivityInsType._BLOCK_TYPE) {
					if (fromActIns != null && actInsId.equals(fromActIns.getBiid())) {
						// parallel join
						if ((actInsId.equals(fromIds)
								|| (fromIds != null && (fromIds
										.indexOf(actInsId
												+ ";") >= 0))
												|| (actInsId + executor).equals(fromIds) || (fromIds != null && (fromIds
														.indexOf(actInsId + executor) >= 0)))
														&& (curActIns.getBiid() == null
																&& actIns.getBiid() == null || (curActIns.getBiid() != null && actInsId
																		.equals(actIns.getBiid())))) {
							if (actIns.getActivityType().getValue() != ActivityInsType._IMPL_INTERACTIVE_APP_TYPE)
								getFollowingActInses(actInsId, executor, actIns
										.getAiid(), followingActInses);
							else
								followingActInses.add(actIns);
						}
					}
					// parallel split
					else if (actInsId.equals(actIns.getBiid())) {
						if (actIns.getActivityType().getValue() != ActivityInsType._IMPL_INTERACTIVE_APP_TYPE)
							getFollowingActInses(actInsId, executor, actIns
									.getAiid(), followingActInses);
						else
							followingActInses.add(actIns);
					}
				} else if (curActIns.getActivityType().getValue() == ActivityInsType._IMPL_SUBFLOW_TYPE) {
					if (fromActIns != null
							&& curActIns.getAiid().equals(fromActIns.getSubflowIID())
							&& !actInsId.equals(curActIns.getSubflowIID())) {
						if (actIns.getActivityType().getValue() != ActivityInsType._IMPL_INTERACTIVE_APP_TYPE)
							getFollowingActInses(actInsId, executor, actIns
									.getAiid(), followingActInses);
						else
							followingActInses.add(actIns);
					}

				} else {
					// A successor that is the end activity of a block or subflow sends the walk to
					// that container, with the current instance as source.
					if ((actIns.IsEndActivity() == 1) && actIns.getBiid() != null) {

						getFollowingActInses(actInsId, executor, actIns
								.getBiid(), followingActInses);
					}
					else if ((actIns.IsEndActivity() == 1 && actIns.getSubflowIID() != null))
							{
						getFollowingActInses(actInsId, executor, actIns
								.getSubflowIID(), followingActInses);
						}
					// Route, Sub-Flow
					else if (actInsId.equals(fromIds)
							|| (fromIds != null && (fromIds
									.indexOf(actInsId + ";") >= 0))
									|| (actInsId + executor).equals(fromIds) || (fromIds != null && (fromIds
											.indexOf(actInsId + executor) >= 0))){
							// Non-interactive successors are walked through; interactive ones are
							// the result.
							if (actIns.getActivityType().getValue() != ActivityInsType._IMPL_INTERACTIVE_APP_TYPE){
									getFollowingActInses(actInsId, executor, actIns
											.getAiid(), followingActInses);
							}
							else
								followingActInses.add(actIns);

					}
				}
			}
		}
	}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    private String name;

	private static final Log log = LogFactory.getLog("MatrixLogic");
}
