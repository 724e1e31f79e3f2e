/*
 * MySQL statistics store that inherits all queries from AbstractSortStatisticStore; the
 * constructor just delegates upward.
 */
package com.gallarel.engine.foundation.statistic;

import com.gallarel.engine.foundation.MFFoundationException;

public class MySqlStatisticStore extends AbstractSortStatisticStore implements ISortStatisticStore {
	public MySqlStatisticStore() throws MFFoundationException {
		super();
	}
}
