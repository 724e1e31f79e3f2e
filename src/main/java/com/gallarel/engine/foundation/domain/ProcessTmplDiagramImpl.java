/*
 * Process template diagram that reuses the block template diagram unchanged.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.diagram.ProcessTmplDiagram;

import java.io.Serializable;

public class ProcessTmplDiagramImpl extends BlockTmplDiagramImpl implements
		Serializable, ProcessTmplDiagram {
}
