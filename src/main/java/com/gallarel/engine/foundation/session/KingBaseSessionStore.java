/*
 * Inherits all session SQL unchanged from AbstractSessionStore and adds no members.
 */
package com.gallarel.engine.foundation.session;

public class KingBaseSessionStore extends AbstractSessionStore
{

}
