package com.gallarel.form.model.component.data;

/**
 * Fills a data component (a query form, a grid) with its rows; condition is an extra filter or null.
 */
public interface DataProcessor {

	void loadData(Object dataProvider);

	void loadData(Object dataProvider, String condition);
}
