package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;

public class DBUtil {

	/** Escapes the database's wildcards and escape character, so that what a user typed matches literally; '*' stays the query's wildcard. */
	public static String escapeDBWildChars(String text) {
		return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/** How many rows of the table the criteria match that have a value in the column. */
	public static int getCount(Criteria criteria, String tableName, String columnName) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
		int count = 0;
		Iterator it = dataObject.getRows(tableName);
		while(it.hasNext()) {
			if(((Row) it.next()).get(columnName) != null) {
				count++;
			}
		}
		return count;
	}
}
