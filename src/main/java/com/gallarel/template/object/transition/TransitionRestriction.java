package com.gallarel.template.object.transition;

import java.io.Serializable;

/**
 * The XPDL TransitionRestriction of an activity: its Join and its Split, each null when absent.
 */
public class TransitionRestriction implements Serializable {

	public Join getJoin() {
		return join;
	}

	public void setJoin(Join join) {
		this.join = join;
	}

	public Split getSplit() {
		return split;
	}

	public void setSplit(Split split) {
		this.split = split;
	}

	private Join join;
	private Split split;
}
