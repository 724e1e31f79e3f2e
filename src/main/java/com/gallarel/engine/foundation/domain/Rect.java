package com.gallarel.engine.foundation.domain;

/**
 * Width and height of the icon drawn for an activity on the monitor diagram.
 */
public class Rect {

    private final int width;

    private final int height;

    public Rect(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
