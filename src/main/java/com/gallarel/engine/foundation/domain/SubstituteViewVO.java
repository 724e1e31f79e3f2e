/*
 * Concrete substitute view that takes all its behavior from AbstractSubstituteViewVO.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.substitute.SubstituteView;

import java.io.Serializable;

public class SubstituteViewVO extends AbstractSubstituteViewVO implements Serializable, SubstituteView {
}
