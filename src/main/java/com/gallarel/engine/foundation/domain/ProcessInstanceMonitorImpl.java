/*
 * Adds no members of its own; it serves as a Serializable ProcessInstanceMonitor whose behaviour
 * comes from BlockInstanceMonitorImpl.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.diagram.ProcessInstanceMonitor;

import java.io.Serializable;

public class ProcessInstanceMonitorImpl extends BlockInstanceMonitorImpl implements Serializable,ProcessInstanceMonitor {

}
