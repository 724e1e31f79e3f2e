/*
 * Inherits every query from PointBaseAssistantStore and declares no members of its own.
 */
package com.gallarel.engine.foundation.assistant;

public class SybaseAssistantStore extends PointBaseAssistantStore implements AssistantStore
{

}
