/* Stand-in for the persistence framework: one row of a table, its values by column name. */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

	final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
	}
}
