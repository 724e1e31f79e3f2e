package com.gallarel.template.object.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
Generic type used by the queue to indicate the way on
which the subscriber is notified. 
 */

public final class QueueType implements Serializable {
	private int value;
	private QueueType(int value) {
		this.value = value;
	}

	/**
	 * Gets the int value of enumeration object 
	 * @return Enumeration object value as int type.
	 */
	public int getValue() {
		 return value;
	}
	
	public String toString() {
		// Only QUEUE and PUBLISH have names; any other instance gives null.
		return (String)stringMap.get(this);
	}

	/**
	* Method typeToString.
	* @param type
	* @return String
	*/
	public static String typeToString(QueueType type) {
		return (String)stringMap.get(type);
	}

	/**
	* Method stringToType.
	* @param type
	* @return QueueType
	*/
	public static QueueType stringToType(String type) {
		Iterator keys = stringMap.keySet().iterator();
		while (keys.hasNext()) {
			QueueType eventType = (QueueType) keys.next();
			String stringValue = (String) stringMap.get(eventType);
			// Returns null when type is null or matches no name exactly.
			if (stringValue.equals(type)) {
				return eventType;
			}
		}
		return null;
	}
	public static QueueType valueToType(int value) {
		if (value == QUEUE_TYPE) {
			return QUEUE;
		} else if (value == PUBLISH_TYPE) {
			return PUBLISH;
		} 
		else {
			// Values other than QUEUE_TYPE and PUBLISH_TYPE give null.
			return null;
		}
	}

	/**
	 * Cyclic,when the a event is sent out the queue, once one existing subscriber
	 * catched this event then then this event is removed from the queue.
	 */
	public static final int QUEUE_TYPE = 1;

	/**
	 * Non-cyclic, when the event is sent out the queue, the event is sent
	 * to all the subscribers in the system.
	 */
	public static final int PUBLISH_TYPE = 2;

	/**
	Cyclic.
	 */
	public static final QueueType QUEUE = new QueueType(QUEUE_TYPE);
	/**
	Non-cyclic.
	 */
	public static final QueueType PUBLISH = new QueueType(PUBLISH_TYPE);
	/**
	Queue types to their string names.
	 */
	private static HashMap stringMap = new HashMap();
	static {
		stringMap.put(QUEUE, "QUEUE");
		// The PUBLISH name has a slash and mixed case; stringToType finds PUBLISH only for exactly
		// "Publish/Subscribe".
		stringMap.put(PUBLISH, "Publish/Subscribe");
	}
}
