/*
 * Concrete message server that only forwards id and name to AbstractMessageServer.
 */
package com.gallarel.template.object.resource;

import java.io.Serializable;

public class BasicMessageServer extends AbstractMessageServer implements MessageServer,Serializable{

	public BasicMessageServer(String id, String name) {
		super(id, name);
	}
	
}
