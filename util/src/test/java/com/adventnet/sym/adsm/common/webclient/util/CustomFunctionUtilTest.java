/*
 * Tests listing, searching, paging, saving, running and macro lookup of custom functions against
 * the one database from CommonUtil. Rows are never removed, so every test uses its own names and
 * search texts to keep rows of other tests out of its results. Helpers build the ARGUMENTS array,
 * store function rows directly, list as login 5 with navigation on, and save scripts. run starts a
 * real process through the powershell path setting.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CustomFunctionUtilTest {

	private static final AdventNetResourceBundle RB = new AdventNetResourceBundle(Locale.ENGLISH);

	private static JSONObject arguments(String... values) {
		JSONArray arguments = new JSONArray();
		for(String value : values) {
			arguments.put(new JSONObject().put("value", value));
		}
		return new JSONObject().put("ARGUMENTS", arguments);
	}

	/**
	 * A null config stores type 1, otherwise type 0 with the script reference; the id returned is
	 * the UNIQUE_ID the insert writes back into the row.
	 */
	private static Long addFunction(String displayName, String functionName, String config) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Row row = new Row("ADMPCustomFunctionDetails");
		row.set("DISPLAY_NAME", displayName);
		row.set("FUNCTION_NAME", functionName);
		row.set("FUNCTION_TYPE", config == null ? 1 : 0);
		row.set("CONFIG_DATA", config);
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		return (Long) row.get("UNIQUE_ID");
	}

	private static JSONObject list(String searchText, boolean ascending, int startIndex, int range) {
		JSONObject reqParams = new JSONObject().put("searchText", searchText).put("isNavigate", true).put("sortCol", "FUNCTION_NAME")
				.put("sortingOrder", ascending).put("startIndex", startIndex).put("range", range);
		return CustomFunctionUtil.getCustomFunctionDetails(reqParams, 5L, RB);
	}

	private static Long saveScript(String path, Long timeout, String... args) {
		return CustomFunctionUtil.saveCustomScript(arguments(args).put("SCRIPT_PATH", path).put("TIMEOUT", timeout)).getLong("SCRIPT_ID");
	}

	private static JSONObject first(JSONObject listing) {
		return listing.getJSONArray("customFuncs").getJSONObject(0);
	}

	@Test
	public void listsScriptAndInbuiltFunctionsAndRemembersPageSize() throws Exception {
		Long scriptId = saveScript("/opt/list.ps1", 30L, "%user%");
		addFunction("List Script", "listScript", "{\"SCRIPT_ID\":" + scriptId + "}");
		JSONObject script = first(list("listScript", true, 0, 50));
		// A script function is listed with its script's id, its path as DISPLAY_VALUE, and its
		// timeout and arguments merged in.
		assertEquals(scriptId + " /opt/list.ps1 30 %user% Script", script.get("SCRIPT_ID") + " " + script.get("DISPLAY_VALUE") + " "
				+ script.get("TIMEOUT") + " " + script.getJSONArray("ARGUMENTS").getJSONObject(0).get("value") + " " + script.get("FUNCTION_TYPE_NAME"));
		// An id of -1 names no script, yet the function is still listed.
		addFunction("Lost Script", "lostScript", "{\"SCRIPT_ID\":-1}");
		assertEquals("lostScript", first(list("lostScript", true, 0, 50)).get("FUNCTION_NAME"));
		JSONObject inbuilt = first(list("encodeURI", true, 0, 25));
		assertEquals("Inbuilt Encode URI Component", inbuilt.get("FUNCTION_TYPE_NAME") + " " + inbuilt.get("DISPLAY_NAME"));

		// Every list call uses login 5, and the last one here asked for 25, so one row holding 25
		// is expected whichever tests ran before.
		Criteria login = new Criteria(Column.getColumn("ADSNavigateRange", "LOGIN_ID"), 5L, 0);
		Iterator ranges = CommonUtil.getPersistence().get("ADSNavigateRange", login).getRows("ADSNavigateRange");
		assertEquals(25, ((Row) ranges.next()).get("PAGE_SIZE"));
		assertFalse(ranges.hasNext());
	}

	@Test
	public void searchMatchesTypedWildcardsLiterally() throws Exception {
		addFunction("Hundred %", "wildPercent", null);
		addFunction("Under_score", "wildUnder", null);
		addFunction("UnderXscore", "wildX", null);
		// Only "Hundred %" holds a literal percent sign, so the count is 1; it matches by display
		// name.
		assertEquals(1, list("%", true, 0, 10).getInt("count"));
		// Case is ignored, so "R_S" finds "Under_score", while the escaped underscore no longer
		// matches the X of "UnderXscore".
		assertEquals(1, list("R_S", true, 0, 10).getInt("count"));
		assertEquals(2, list("under", true, 0, 10).getInt("count"));
	}

	@Test
	public void sortsAndPagesWithTheTotalCount() throws Exception {
		addFunction("Paged", "paged1", null);
		addFunction("Paged", "paged2", null);
		addFunction("Paged", "paged3", null);
		// Descending by FUNCTION_NAME gives paged3, paged2, paged1; skipping one and taking one
		// leaves paged2, while count stays the full 3.
		JSONObject page = list("paged", false, 1, 1);
		assertEquals(3, page.getInt("count"));
		assertEquals(1, page.getJSONArray("customFuncs").length());
		assertEquals("paged2", first(page).get("FUNCTION_NAME"));
		assertEquals("paged3", first(list("paged", false, 0, 1)).get("FUNCTION_NAME"));
	}

	private static String read(Long scriptId) {
		JSONObject read = CustomFunctionUtil.getCustomScriptDetails(scriptId);
		return read.get("SCRIPT_ID") + " " + read.get("SCRIPT_PATH") + " " + read.get("ARGUMENTS") + " " + read.get("TIMEOUT");
	}

	@Test
	public void savesReadsAndUpdatesAScript() {
		Long scriptId = saveScript("/opt/a.ps1", 10L, "x");
		assertEquals(scriptId + " /opt/a.ps1 [{\"value\":\"x\"}] 10", read(scriptId));
		// Passing the existing SCRIPT_ID updates that script in place, so the id stays while path,
		// arguments and timeout are replaced.
		JSONObject update = arguments("y z").put("SCRIPT_ID", scriptId).put("SCRIPT_PATH", "/opt/b.ps1").put("TIMEOUT", 20);
		assertEquals(scriptId, (Long) CustomFunctionUtil.saveCustomScript(update).getLong("SCRIPT_ID"));
		assertEquals(scriptId + " /opt/b.ps1 [{\"value\":\"y z\"}] 20", read(scriptId));
	}

	private static String run(long timeout, String... args) throws Exception {
		// Resolved against the working directory, which must sit beside the stubs folder.
		System.setProperty("ads.powershell.path", new File("../stubs/powershell").getAbsolutePath());
		File script = File.createTempFile("script", ".ps1");
		script.deleteOnExit();
		// The script prints each argument followed by '|', sleeps for the second argument in
		// seconds and exits with it as its code.
		Files.writeString(script.toPath(), "printf '%s|' \"$@\"\nsleep \"$2\"\nexit \"$2\"\n");
		JSONObject auditProps = new JSONObject();
		String output = CustomFunctionUtil.executePowerShellScript(arguments(args).getJSONArray("ARGUMENTS"), script.getPath(), timeout, "test", "test", auditProps, RB);
		return output + " " + auditProps.get("executionStatus");
	}

	@Test
	public void runsAScriptAndReportsHowItEnded() throws Exception {
		assertEquals("first arg|0| Completed", run(5, "first arg", "0"));
		// With "1" the script exits 1, so the output "a|1|" comes with the failed status.
		assertEquals("a|1| Failed with exit code 1", run(5, "a", "1"));
		long start = System.currentTimeMillis();
		// Sleeping 9 seconds against a 1 second limit ends it by force. The printed "a|9|" is
		// still returned, and the elapsed-time check shows it was not waited out.
		assertEquals("a|9| Timed out", run(1, "a", "9"));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void answersMacrosOfFunctionsAndOfArguments() throws Exception {
		Long scriptId = saveScript("/opt/m.ps1", 10L, "%mail%");
		addFunction("Macro Script", "macroScript", "{\"SCRIPT_ID\":" + scriptId + "}");
		addFunction("Lost Macro", "lostMacro", "{\"SCRIPT_ID\":-1}");
		JSONArray macros = CustomFunctionUtil.getCustomFunctionMacros(RB);
		// The first three macros are the inbuilt encode, decode and find-and-replace ones, each
		// marked by its own flag.
		assertEquals("Encode URI Component", macros.getJSONObject(0).get("MACRO"));
		assertTrue(macros.getJSONObject(0).getBoolean("isEncodeURIComponentMacro"));
		assertTrue(macros.getJSONObject(1).getBoolean("isDecodeURIComponentMacro"));
		assertTrue(macros.getJSONObject(2).getBoolean("isFindAndReplaceComponentMacro"));
		assertTrue(macros.toString().contains("\"ARGUMENTS\":[{\"value\":\"%mail%\"}]"));
		assertTrue(macros.toString().contains("lostMacro"));

		JSONArray args = arguments("Hi %firstName% %last_name%", "plain 50% off").getJSONArray("ARGUMENTS");
		// Names come only from between two percent signs, so "50% off", with a single percent,
		// yields none.
		assertEquals("[firstName, last_name]", CustomFunctionUtil.getMacroList(args).stream().map(macro -> macro.getName()).toList().toString());
	}

	@Test
	public void findsFunctionIdByName() throws Exception {
		Long id = addFunction("Id Function", "idFunction", null);
		assertEquals(id, CustomFunctionUtil.getCustomFunctionId("idFunction"));
		// A name with no row gives -1.
		assertEquals((Long) (-1L), CustomFunctionUtil.getCustomFunctionId("noSuchFunction"));
	}
}
