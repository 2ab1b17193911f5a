/*
 * Keeps one page size per view and login in ADSNavigateRange, inserting a row the first time and
 * changing the found row afterwards.
 */
package com.adventnet.sym.adsm.common.server.customview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

public class NavigateRangeUtil {

	/** Remembers the page size of the view for the login. */
	public static void setDefaultRange(String viewName, int range, Long loginId) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		Criteria criteria = new Criteria(Column.getColumn("ADSNavigateRange", "VIEW_NAME"), viewName, 0);
		// Both columns must be equal, so each view and login pair has a row of its own.
		criteria = criteria.and(new Criteria(Column.getColumn("ADSNavigateRange", "LOGIN_ID"), loginId, 0));
		DataObject dataObject = persistence.get("ADSNavigateRange", criteria);
		if(dataObject.isEmpty()) {
			Row row = new Row("ADSNavigateRange");
			row.set("VIEW_NAME", viewName);
			row.set("LOGIN_ID", loginId);
			row.set("PAGE_SIZE", range);
			dataObject.addRow(row);
			persistence.add(dataObject);
		}else {
			// Should several rows match, only the first gets the new size.
			Row row = dataObject.getFirstRow("ADSNavigateRange");
			row.set("PAGE_SIZE", range);
			// Marked as updated so that persistence.update writes it.
			dataObject.updateRow(row);
			persistence.update(dataObject);
		}
	}
}
