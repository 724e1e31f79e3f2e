/*
 * All session storage behavior is inherited unchanged from AbstractSessionStore.
 */
package com.gallarel.engine.foundation.session;

public class MySqlSessionStore extends AbstractSessionStore
{

}
