/*
 * Every session operation is inherited unchanged from AbstractSessionStore; no members added.
 */
package com.gallarel.engine.foundation.session;

public class OracleSessionStore extends AbstractSessionStore
{
}
