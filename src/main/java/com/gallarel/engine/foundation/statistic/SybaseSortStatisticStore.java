/*
 * Sybase statistics store that reuses the PointBase store's queries as they are; the constructor
 * only delegates upward.
 */
package com.gallarel.engine.foundation.statistic;

import com.gallarel.engine.foundation.MFFoundationException;

public class SybaseSortStatisticStore extends PointBaseSortStatisticStore implements ISortStatisticStore {
	public SybaseSortStatisticStore() throws MFFoundationException {
		super();
	}
}
