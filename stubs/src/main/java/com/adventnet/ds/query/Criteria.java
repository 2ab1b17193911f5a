/* Stand-in for the persistence framework: a condition with its values as parameters.
 * Comparator 0 is equal, 2 is like: '*' is the wildcard, case is ignored, '\' escapes '%' and '_'. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class Criteria {

	private final String sql;
	final List<Object> values = new ArrayList<>();

	public Criteria(Column column, Object value, int comparator) {
		this.sql = column + (comparator == 2 ? " ILIKE ?" : " = ?");
		values.add(comparator == 2 ? value.toString().replace('*', '%') : value);
	}

	private Criteria(Criteria first, String operator, Criteria second) {
		this.sql = "(" + first + ") " + operator + " (" + second + ")";
		values.addAll(first.values);
		values.addAll(second.values);
	}

	public Criteria and(Criteria criteria) {
		return new Criteria(this, "AND", criteria);
	}

	public Criteria or(Criteria criteria) {
		return new Criteria(this, "OR", criteria);
	}

	public String toString() {
		return sql;
	}
}
