/*
 * Sybase substitute storage, reusing the PointBase store with no overrides.
 */
package com.gallarel.engine.foundation.substitute;

public class SybaseSubstituteStore extends PointBaseSubstituteStore {
}
