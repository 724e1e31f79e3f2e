/*
 * PointBase statistics store that inherits all queries from AbstractSortStatisticStore; the
 * constructor just delegates to the parent.
 */
package com.gallarel.engine.foundation.statistic;

import com.gallarel.engine.foundation.MFFoundationException;

public class PointBaseSortStatisticStore extends AbstractSortStatisticStore implements ISortStatisticStore {
	public PointBaseSortStatisticStore() throws MFFoundationException {
		super();
	}
}
