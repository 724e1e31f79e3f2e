package com.gallarel.api.instance.task;

import java.io.Serializable;

/**
 * The number of current tasks of one item (an activity or a process) of a task statistic.
 */
public class TaskStatisticItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String itemId;
	private String itemName;
	private int itemNumber;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public int getItemNumber() {
		return itemNumber;
	}

	public void setItemNumber(int itemNumber) {
		this.itemNumber = itemNumber;
	}
}
