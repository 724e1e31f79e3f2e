/*
 * Marks the process-level monitor as a BlockInstanceMonitor that adds no methods of its own.
 */
package com.gallarel.api.diagram;

public interface ProcessInstanceMonitor extends BlockInstanceMonitor
{
}
