package com.adventnet.sym.adsm.common.server.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class AdventNetResourceBundle {

	private final ResourceBundle bundle;

	public AdventNetResourceBundle(Locale locale) {
		bundle = ResourceBundle.getBundle("ApplicationResources", locale);
	}

	/** The text for the key; a key the bundle lacks, such as a name a user typed, is answered as it is. */
	public String getString(String key) {
		return key != null && bundle.containsKey(key) ? bundle.getString(key) : key;
	}
}
