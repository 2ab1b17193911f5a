/* Stand-in for the persistence framework: reads and writes DataObjects through JDBC. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Persistence {

	private final Connection connection;

	public Persistence(Connection connection) {
		this.connection = connection;
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}

	public DataObject get(String tableName, Criteria criteria) throws SQLException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	/* Each result line is split by table, each row taken once; a table whose columns are all null gives none. */
	public DataObject get(SelectQuery query) throws SQLException {
		DataObject dataObject = constructDataObject();
		List<Object> values = new ArrayList<>();
		Set<Map<String, Object>> seen = new HashSet<>();
		try (PreparedStatement statement = prepare(query.getSql(values), values, Statement.NO_GENERATED_KEYS);
				ResultSet result = statement.executeQuery()) {
			ResultSetMetaData meta = result.getMetaData();
			while (result.next()) {
				Map<String, Row> rows = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = result.getObject(i);
					if (value != null) {
						rows.computeIfAbsent(meta.getTableName(i), Row::new).set(meta.getColumnName(i), value);
					}
				}
				for (Row row : rows.values()) {
					if (seen.add(Map.of(row.tableName, row.values))) {
						dataObject.put(row);
					}
				}
			}
		}
		return dataObject;
	}

	public DataObject add(DataObject dataObject) throws SQLException {
		write("INSERT INTO ", dataObject.addedRows);
		return dataObject;
	}

	public DataObject update(DataObject dataObject) throws SQLException {
		write("MERGE INTO ", dataObject.updatedRows);
		return dataObject;
	}

	/* Each row is written whole (MERGE finds it by its primary key); a generated id is written back into its row. */
	private void write(String command, List<Row> rows) throws SQLException {
		for (Row row : rows) {
			String sql = command + Table.getTable(row.tableName) + " ("
					+ row.values.keySet().stream().map(column -> Column.getColumn(null, column).toString()).collect(Collectors.joining(", "))
					+ ") VALUES (" + row.values.keySet().stream().map(column -> "?").collect(Collectors.joining(", ")) + ")";
			try (PreparedStatement statement = prepare(sql, row.values.values(), Statement.RETURN_GENERATED_KEYS)) {
				statement.executeUpdate();
				ResultSet keys = statement.getGeneratedKeys();
				if (keys.next()) {
					row.set(keys.getMetaData().getColumnName(1), keys.getObject(1));
				}
			}
		}
		rows.clear();
	}

	/* Values that are not numbers, such as JSON, are stored as text. */
	private PreparedStatement prepare(String sql, Iterable<Object> values, int generatedKeys) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql, generatedKeys);
		int index = 1;
		for (Object value : values) {
			statement.setObject(index++, value == null || value instanceof Number ? value : value.toString());
		}
		return statement;
	}
}
