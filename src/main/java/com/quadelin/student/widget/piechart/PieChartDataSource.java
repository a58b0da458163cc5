/*
 * Supplies a PieChart with item count, colours and values, and hears selection changes.
 */
package com.quadelin.student.widget.piechart;

public interface PieChartDataSource {
	int getItemCount(PieChart chart);
	int getColorForItem(PieChart chart, int index);
	float getItemValue(PieChart chart, int index);
	void onSliceSelected(PieChart chart, int index);
}
