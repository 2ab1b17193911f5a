/* Stand-in for the persistence framework: a column, rendered as quoted SQL. */
package com.adventnet.ds.query;

public class Column {

	private final String tableName;
	private final String columnName;

	private Column(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public String toString() {
		String column = columnName.equals("*") ? "*" : quote(columnName);
		return tableName == null ? column : quote(tableName) + "." + column;
	}
}
