/*
 * Adds an orientation and a rectangle (x, y, width, height) to the id and name from
 * AbstractWFElement. Values are stored as given with no range checks, so negative or zero sizes
 * are kept.
 */
package com.gallarel.template.object.resource;

import com.gallarel.template.object.AbstractWFElement;

import java.io.Serializable;

/**
 * A swimlane of a process diagram: its orientation (VERTICAL unless set), position and size in
 * pixels.
 */
public class Swimline extends AbstractWFElement implements Serializable {

	/**
	 * Position and size start at 0 until set.
	 */
	public Swimline(String id, String name) {
		super(id, name);
	}

	public OrienType getOrienType() {
		return orienType;
	}

	public void setOrienType(OrienType orienType) {
		this.orienType = orienType;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Starts as VERTICAL, so getOrienType returns non-null unless setOrienType(null) is called.
	 */
	private OrienType orienType = OrienType.VERTICAL;
	private int x;
	private int y;
	private int width;
	private int height;
}
