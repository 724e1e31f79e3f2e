/*
 * Oracle variant that declares no members, inheriting all behaviour from AbstractAssistantStore.
 */
package com.gallarel.engine.foundation.assistant;

public class OracleAssistantStore extends AbstractAssistantStore implements
		AssistantStore {

}
