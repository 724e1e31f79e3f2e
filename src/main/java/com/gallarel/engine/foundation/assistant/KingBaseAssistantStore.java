/*
 * Reuses the PointBase assistant store's queries unchanged by inheriting them.
 */
package com.gallarel.engine.foundation.assistant;

public class KingBaseAssistantStore extends PointBaseAssistantStore implements
		AssistantStore {
}
