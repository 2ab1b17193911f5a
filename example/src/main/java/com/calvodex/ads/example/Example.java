/*
 * Drives the custom-function and webhook code against the database that CommonUtil opens, printing
 * each result. A temporary one-line script is saved as a custom script, and a function row
 * pointing at its SCRIPT_ID is stored. The functions and macros are then listed and the script is
 * run. A webhook template is then stored from JSON and given param and header rows keyed by its
 * generated WEBHOOK_ID. It is loaded back by that id and sent.
 */
package com.calvodex.ads.example;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.util.CustomFunctionUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.webhook.WebhookTemplate;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Uses each part of the library once, as the rest of the program calls it; the argument is the URL a webhook is sent to. */
public class Example {

	/**
	 * Takes column names and values in turn, so add(row, "A", 1, "B", 2) sets A to 1 and B to 2;
	 * an odd count throws at the missing value. Each call inserts the one row with a DataObject of
	 * its own.
	 */
	private static void add(Row row, Object... columnsAndValues) throws Exception {
		for(int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
	}

	public static void main(String[] args) throws Exception {
		AdventNetResourceBundle rb = new AdventNetResourceBundle(Locale.ENGLISH);

		File script = File.createTempFile("greet", ".ps1");
		script.deleteOnExit();
		Files.writeString(script.toPath(), "echo \"Hello, $1\"\n");
		JSONArray arguments = new JSONArray().put(new JSONObject().put("value", "%firstName% Smith"));
		// The returned JSON holds the new SCRIPT_ID that the function row below refers to.
		JSONObject saved = CustomFunctionUtil.saveCustomScript(new JSONObject().put("SCRIPT_PATH", script.getPath()).put("ARGUMENTS", arguments).put("TIMEOUT", 10));
		System.out.println("Saved script: " + saved);
		// Type 0 with CONFIG_DATA naming a script is how the tests store script functions; the
		// search for "gree" below matches both its names.
		add(new Row("ADMPCustomFunctionDetails"), "DISPLAY_NAME", "Greeting", "FUNCTION_NAME", "greet", "DESCRIPTION", "Greets a user",
				"FUNCTION_TYPE", 0, "CONFIG_DATA", "{\"SCRIPT_ID\":" + saved.get("SCRIPT_ID") + "}");

		JSONObject reqParams = new JSONObject().put("searchText", "gree").put("isNavigate", false).put("startIndex", 0).put("range", 10);
		System.out.println("Custom functions: " + CustomFunctionUtil.getCustomFunctionDetails(reqParams, 1L, rb));
		System.out.println("Macros: " + CustomFunctionUtil.getCustomFunctionMacros(rb));
		JSONObject auditProps = new JSONObject();
		String output = CustomFunctionUtil.executePowerShellScript(new JSONArray().put(new JSONObject().put("value", "Jane Smith")), script.getPath(), 10L, "example", "example", auditProps, rb);
		System.out.println("Script output: " + output.trim() + ", audit: " + auditProps);

		JSONObject details = new JSONObject().put("ID", 0).put("NAME", "Notify").put("URL", args[0]).put("STATUS", 1).put("USER_ID", 1)
				.put("CREATED_ON", System.currentTimeMillis()).put("LAST_MODIFIED", System.currentTimeMillis()).put("METHOD", "GET")
				.put("MESSAGE_TYPE", 0).put("PARAMS", new JSONArray()).put("HEADERS", new JSONArray());
		Row row = new Row("ADSWebhookTemplates");
		new WebhookTemplate(details).setRow(row);
		add(row);
		// Filled in by the insert as the generated key; the param and header rows need it to link
		// to the template.
		Object id = row.get("WEBHOOK_ID");
		add(new Row("ADSWebhookParams"), "WEBHOOK_ID", id, "PARAM_NAME", "user", "PARAM_VALUE", "jane");
		add(new Row("ADSWebhookParams"), "WEBHOOK_ID", id, "PARAM_NAME", "event", "PARAM_VALUE", "login");
		add(new Row("ADSWebhookHeaders"), "WEBHOOK_ID", id, "HEADER_NAME", "Accept", "HEADER_VALUE", "text/html");
		WebhookTemplate template = new WebhookTemplate((Long) id);
		System.out.println("Webhook template: " + template.serializeToJson());
		System.out.println("Webhook result: " + template.executeWebhookTemplate());
	}
}
