/*
 * Runs every inherited JDBC session operation unchanged and adds no members.
 */
package com.gallarel.engine.foundation.session;

public class DB2SessionStore extends AbstractSessionStore
{

}
