package com.adventnet.sym.adsm.common.server.automation.orchestration;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Webhook {

	private static final Pattern MACRO = Pattern.compile("%([^%\\s]+)%");

	/** One macro for each name between percent signs in the value (%firstName%), in order. */
	public static ArrayList<Macro> getMacros(String value) {
		ArrayList<Macro> macros = new ArrayList<Macro>();
		Matcher matcher = MACRO.matcher(value);
		while(matcher.find()) {
			macros.add(new Macro(matcher.group(1)));
		}
		return macros;
	}
}
