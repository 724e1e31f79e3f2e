/*
 * Sybase session storage reuses the PointBase store's behaviour unchanged, adding no overrides.
 */
package com.gallarel.engine.foundation.session;

public class SybaseSessionStore extends PointBaseSessionStore {
}
