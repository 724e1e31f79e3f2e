/*
 * Groups an instantiation type, a cost string and a time estimation.
 */
package com.gallarel.api.template.process;

public interface SimulationInformation {

	public InstantiationType getInstantiationType();
	public String getCost();
	public TimeEstimation getTimeEstimation();
	
}
