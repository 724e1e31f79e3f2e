/*
 * Inherits every session operation from AbstractSessionStore without adding members.
 */
package com.gallarel.engine.foundation.session;

public class SQLServerSessionStore extends AbstractSessionStore
{
}
