/* Stand-in for the persistence framework: rows by table, with the rows to add and to update. */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {

	private final Map<String, List<Row>> rows = new LinkedHashMap<>();
	final List<Row> addedRows = new ArrayList<>();
	final List<Row> updatedRows = new ArrayList<>();

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public Iterator getRows(String tableName) {
		return rows.getOrDefault(tableName, new ArrayList<>()).iterator();
	}

	public Row getRow(String tableName) {
		return getFirstRow(tableName);
	}

	public Row getFirstRow(String tableName) {
		Iterator it = getRows(tableName);
		return it.hasNext() ? (Row) it.next() : null;
	}

	public void addRow(Row row) {
		put(row);
		addedRows.add(row);
	}

	public void updateRow(Row row) {
		updatedRows.add(row);
	}

	void put(Row row) {
		rows.computeIfAbsent(row.tableName, table -> new ArrayList<>()).add(row);
	}
}
