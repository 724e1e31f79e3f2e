/*
 * DB2 statistics store that inherits every query from AbstractSortStatisticStore; its constructor
 * only delegates upward.
 */
package com.gallarel.engine.foundation.statistic;

import com.gallarel.engine.foundation.MFFoundationException;

public class DB2SortStatisticStore extends AbstractSortStatisticStore implements ISortStatisticStore {
	public DB2SortStatisticStore() throws MFFoundationException {
		super();
	}
}
