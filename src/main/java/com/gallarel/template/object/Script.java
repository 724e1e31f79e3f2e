package com.gallarel.template.object;

import java.io.Serializable;

/**
 * The XPDL Script element of a package: the script type, its version and grammar.
 */
public class Script implements Serializable {

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getGrammar() {
		return grammar;
	}

	public void setGrammar(String grammar) {
		this.grammar = grammar;
	}

	private String type;
	private String version;
	private String grammar;
}
