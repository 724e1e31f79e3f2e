package com.gallarel.template.object.transition;

import java.io.Serializable;

/**
 * A point of a transition's line (or a width and height pair) in diagram pixels.
 */
public class Position implements Serializable {

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	private int x;
	private int y;
}
