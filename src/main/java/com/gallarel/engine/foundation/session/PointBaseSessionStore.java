/*
 * Uses the inherited JDBC session SQL unchanged and declares no members.
 */
package com.gallarel.engine.foundation.session;

public class PointBaseSessionStore extends AbstractSessionStore
{

}
