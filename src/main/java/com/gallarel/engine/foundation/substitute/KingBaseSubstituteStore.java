/*
 * KingBase substitute storage, inheriting all behaviour from AbstractSubstituteStore unchanged.
 */
package com.gallarel.engine.foundation.substitute;

public class KingBaseSubstituteStore extends AbstractSubstituteStore {
}
