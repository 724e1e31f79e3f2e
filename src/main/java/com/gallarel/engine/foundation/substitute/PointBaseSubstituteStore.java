/*
 * PointBase substitute storage, inheriting all behaviour from AbstractSubstituteStore unchanged.
 */
package com.gallarel.engine.foundation.substitute;

public class PointBaseSubstituteStore extends AbstractSubstituteStore {
}
