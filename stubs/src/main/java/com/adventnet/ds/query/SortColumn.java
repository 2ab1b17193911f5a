/* Stand-in for the persistence framework: a column to sort by. */
package com.adventnet.ds.query;

public class SortColumn {

	private final Column column;
	private final boolean ascending;

	public SortColumn(String tableName, String columnName, boolean ascending) {
		this.column = Column.getColumn(tableName, columnName);
		this.ascending = ascending;
	}

	public String toString() {
		return column + (ascending ? " ASC" : " DESC");
	}
}
