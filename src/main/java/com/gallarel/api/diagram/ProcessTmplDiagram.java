/*
 * Marks the process-level template diagram as a BlockTmplDiagram that adds no methods of its own.
 */
package com.gallarel.api.diagram;

public interface ProcessTmplDiagram extends BlockTmplDiagram
{
}
