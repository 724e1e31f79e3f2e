/*
 * Sybase task store that takes all behaviour unchanged from PointBaseTaskStore.
 */
package com.gallarel.engine.foundation.task;

public class SybaseTaskStore extends PointBaseTaskStore implements TaskStore
{

}
