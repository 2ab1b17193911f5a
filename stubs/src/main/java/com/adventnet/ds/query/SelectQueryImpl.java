/* Stand-in for the persistence framework: a select query built as SQL. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectQueryImpl implements SelectQuery {

	private final Table table;
	private final List<Column> columns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public String getSql(List<Object> values) {
		StringBuilder sql = new StringBuilder("SELECT ").append(join(columns)).append(" FROM ").append(table);
		joins.forEach(sql::append);
		if (criteria != null) {
			sql.append(" WHERE ").append(criteria);
			values.addAll(criteria.values);
		}
		if (!sortColumns.isEmpty()) {
			sql.append(" ORDER BY ").append(join(sortColumns));
		}
		if (range != null) {
			sql.append(" LIMIT ? OFFSET ?");
			values.add(range.numOfObjects);
			values.add(range.startIndex);
		}
		return sql.toString();
	}

	private static String join(List<?> parts) {
		return parts.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}
}
