/* Stand-in for the persistence framework: a join on pairs of columns, type 1 being a left join. */
package com.adventnet.ds.query;

public class Join {

	private final String sql;

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		StringBuilder on = new StringBuilder();
		for (int i = 0; i < baseColumns.length; i++) {
			on.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(Column.quote(baseColumns[i]))
					.append(" = ").append(referencedTable).append('.').append(Column.quote(referencedColumns[i]));
		}
		this.sql = (joinType == 1 ? " LEFT JOIN " : " INNER JOIN ") + referencedTable + " ON " + on;
	}

	public String toString() {
		return sql;
	}
}
