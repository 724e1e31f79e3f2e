/*
 * Concrete workflow process that adds only a constructor requiring a non-null process header,
 * checked by setProcessHeader.
 */
package com.gallarel.template.object.process;

import java.io.Serializable;

public class BasicWorkflowProcess extends AbstractWorkflowProcess implements Serializable {

	public BasicWorkflowProcess(String id, String name, BasicProcessHeader processHeader) {
		super(id, name, processHeader);
	}

}
