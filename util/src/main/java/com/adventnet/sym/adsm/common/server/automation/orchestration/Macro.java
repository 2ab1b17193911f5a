/*
 * Holds one macro name, as Webhook.getMacros takes it from between percent signs.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

public class Macro {

	private final String name;

	public Macro(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
