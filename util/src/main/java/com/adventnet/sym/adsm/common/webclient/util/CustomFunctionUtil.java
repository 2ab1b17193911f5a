/*
 * Reads, saves and runs custom functions kept in the ADMPCustomFunctionDetails and
 * ADMPCustomScriptDetails tables, shaping rows into JSON for the web client. Function rows of type
 * 0 point through a SCRIPT_ID in their CONFIG_DATA JSON to a script row, which
 * getCustomScriptDetails resolves for both the paged listing and the macro list. Type 1 rows are
 * inbuilt functions shown by FUNCTION_NAME. executePowerShellScript turns a script path and its
 * argument objects into one command line and reports the run status back through the caller's
 * audit object.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CustomScript;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionUtil {

	/**
	 * Builds one page of the function list plus a total count; any failure is printed and the
	 * response is returned holding only the keys filled before it.
	 */
	public static JSONObject getCustomFunctionDetails(JSONObject reqParams, Long loginId, AdventNetResourceBundle rb) {
		JSONObject responseObj=new JSONObject();
		try {
			// Missing sortingOrder means descending, and missing sortCol sorts by FUNCTION_NAME.
			Boolean ascending=reqParams.has("sortingOrder")?(Boolean) reqParams.get("sortingOrder"):false;
			String sortColumn=reqParams.has("sortCol")? (String) reqParams.get("sortCol"): "FUNCTION_NAME";
			// When navigating, the requested page size is stored as this login's default range for
			// the CustomFunction view.
			boolean isNavigate=(boolean) reqParams.get("isNavigate");
			if(isNavigate) {
				NavigateRangeUtil.setDefaultRange("CustomFunction", reqParams.getInt("range"), loginId);
			}
			String searchText = (String) reqParams.get("searchText");
			// Wraps the search in asterisks so it can match anywhere: "mail" becomes "*mail*",
			// while an empty search becomes "*".
			if(!searchText.equals("")) {
				searchText = "*" + searchText + "*";
			}else {
				searchText = "*";
			}
			searchText = DBUtil.escapeDBWildChars(searchText);
			Criteria crit = new Criteria(Column.getColumn("ADMPCustomFunctionDetails", "DISPLAY_NAME"), searchText, 2);
			crit = crit.or(new Criteria(Column.getColumn("ADMPCustomFunctionDetails", "FUNCTION_NAME"), searchText, 2));
			// The count uses the same criteria but no range, so it is the total across all pages,
			// not the size of this page.
			responseObj.put("count",DBUtil.getCount(crit, "ADMPCustomFunctionDetails", "UNIQUE_ID"));

			final JSONArray customFunctions = new JSONArray();
			SelectQuery query  = new SelectQueryImpl(Table.getTable("ADMPCustomFunctionDetails"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			query.addSortColumn(new SortColumn("ADMPCustomFunctionDetails", sortColumn, ascending));
			// startIndex and range must be Integer values in the request, or the cast throws and
			// the list is left out.
			query.setRange(new Range((Integer) reqParams.get("startIndex"), (Integer) reqParams.get("range")));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("ADMPCustomFunctionDetails");
				while(it.hasNext()) {
					Row r = (Row) it.next();
					JSONObject customFunction = new JSONObject();
					customFunction.put("UNIQUE_ID", r.get("UNIQUE_ID"));
					customFunction.put("DISPLAY_NAME", rb.getString((String) r.get("DISPLAY_NAME")));
					customFunction.put("FUNCTION_NAME", r.get("FUNCTION_NAME"));
					customFunction.put("DESCRIPTION", rb.getString((String) r.get("DESCRIPTION")));
					Integer functiontype = (Integer) r.get("FUNCTION_TYPE");
					// A null or empty CONFIG_DATA is read as an empty JSON object.
					String config = "{}";
					if(r.get("CONFIG_DATA") != null &&  !((String) r.get("CONFIG_DATA")).isEmpty()) {
						config = (String) r.get("CONFIG_DATA");
					}
					JSONObject configObj = new JSONObject(config);
					// A type 0 row copies script fields from its linked script row; if that row is
					// missing, the opt calls give null and those keys are not set.
					if(functiontype.equals(0)) {
						JSONObject customScriptDetails = getCustomScriptDetails(configObj.getLong("SCRIPT_ID"));
						customFunction.put("SCRIPT_ID", customScriptDetails.opt("SCRIPT_ID"));
						customFunction.put("ARGUMENTS", customScriptDetails.opt("ARGUMENTS"));
						customFunction.put("TIMEOUT", customScriptDetails.opt("TIMEOUT"));
						customFunction.put("DISPLAY_VALUE", customScriptDetails.opt("SCRIPT_PATH"));
						customFunction.put("FUNCTION_TYPE_NAME", rb.getString("ads.incident_workflow.script"));
					}else if(functiontype.equals(1)) {
						customFunction.put("FUNCTION_TYPE_NAME", rb.getString("admp.admin.server_settings.custom_functions_inbuilt"));
						customFunction.put("DISPLAY_VALUE", r.get("FUNCTION_NAME"));
					}
					customFunction.put("FUNCTION_TYPE", functiontype);
					customFunctions.put(customFunction);
				}
			}
			responseObj.put("customFuncs", customFunctions);

		}catch(Exception e){
			e.printStackTrace();
		}
		return responseObj;
	}

	/**
	 * Returns an empty object if no script row has this id or the lookup fails; otherwise it takes
	 * the first matching row.
	 */
	public static JSONObject getCustomScriptDetails(Long scriptId) {
		JSONObject obj = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPCustomScriptDetails", "SCRIPT_ID"), scriptId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPCustomScriptDetails", criteria);
			if(dataObject != null && !dataObject.isEmpty()) {			
				Row row = dataObject.getFirstRow("ADMPCustomScriptDetails");
				obj.put("SCRIPT_PATH", row.get("SCRIPT_PATH"));
				JSONArray argArr = new JSONArray();
				String arg = (String) row.get("ARGUMENTS");
				// ARGUMENTS is stored as JSON array text, and a null or empty value becomes an
				// empty array.
				if(arg != null && !arg.isEmpty()) {
					argArr = new JSONArray(arg);
				}
				obj.put("ARGUMENTS", argArr);
				obj.put("TIMEOUT", row.get("TIMEOUT"));
				obj.put("SCRIPT_ID", row.get("SCRIPT_ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Scans each argument's "value" text for macros and appends them in argument order; repeats
	 * are kept.
	 */
	public static ArrayList<Macro> getMacroList(JSONArray arguments) {
		ArrayList<Macro> macros = new ArrayList<Macro>();
		for (int ind = 0; ind < arguments.length(); ind++) {
			String value = arguments.getJSONObject(ind).getString("value");
			macros.addAll(Webhook.getMacros(value));
		}
		return macros;
	}

	/**
	 * Example: path C:\s.ps1 with values "a" and "b c" gives the command "C:\s.ps1" a "b c", where
	 * the path is always quoted.
	 */
	public static String executePowerShellScript(JSONArray scriptArguments, String scriptPath, Long timeout,String source,String module,JSONObject auditProps,AdventNetResourceBundle rb) throws IOException, InterruptedException {
		String command="";

		command+="\""+scriptPath+"\"";
		for(int i=0;i<scriptArguments.length();i++){

			command+=" ";
			String value=((JSONObject)scriptArguments.get(i)).getString("value");
			// arguments containing spaces are wrapped in quotes
			command+=(value.split(" ").length>1?"\""+value+"\"":value);
		}
		// Runs the command with the given timeout.
		CustomScript customScript = new CustomScript(rb,timeout,command,true,source,module,auditProps);
		String output = customScript.runThread();
		String executionStatus = customScript.getScriptExecutionStatus();
		// The status is written into the caller's auditProps object, so the caller sees it after
		// return, and only when one was reported.
		if(executionStatus != null) {
		auditProps.put("executionStatus", executionStatus);
		}
		return output;
	}

	/**
	 * Updates the script row when SCRIPT_ID is given, otherwise inserts a new one; the result
	 * holds SCRIPT_ID only when a row was written.
	 */
	public static JSONObject saveCustomScript(JSONObject configuration) {
		JSONObject obj = new JSONObject();
		try {
			if(configuration.has("SCRIPT_ID")) {
				Long scriptId = configuration.getLong("SCRIPT_ID");
				Criteria criteria = new Criteria(Column.getColumn("ADMPCustomScriptDetails", "SCRIPT_ID"), scriptId, 0);
				DataObject dataObject = CommonUtil.getPersistence().get("ADMPCustomScriptDetails", criteria);
				// An id with no matching row changes nothing and returns an empty object.
				if(!dataObject.isEmpty()) {			
					Row row = dataObject.getFirstRow("ADMPCustomScriptDetails");
					row.set("ARGUMENTS", configuration.get("ARGUMENTS"));
					row.set("TIMEOUT", configuration.get("TIMEOUT"));
					row.set("SCRIPT_PATH", configuration.get("SCRIPT_PATH"));
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
					obj.put("SCRIPT_ID", row.get("SCRIPT_ID"));
				}
			}else {
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("ADMPCustomScriptDetails");
				row.set("ARGUMENTS", configuration.get("ARGUMENTS"));
				row.set("TIMEOUT", configuration.get("TIMEOUT"));
				row.set("SCRIPT_PATH", configuration.get("SCRIPT_PATH"));
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				// SCRIPT_ID is read from the row after the add call, so the caller gets whatever
				// value the row holds once persistence has stored it.
				obj.put("SCRIPT_ID", row.get("SCRIPT_ID"));
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Lists every custom function as a macro entry, with no filter or paging.
	 */
	public static JSONArray getCustomFunctionMacros(AdventNetResourceBundle rb) {
		JSONArray macros = new JSONArray();
		try {
			// A null criteria fetches all rows of the table.
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPCustomFunctionDetails", (Criteria)null);
			Iterator iterator = dataObject.getRows("ADMPCustomFunctionDetails");
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				String macro = (String)row.get("FUNCTION_NAME");
				String displayName = (String)row.get("DISPLAY_NAME");
				JSONObject macroObj = new JSONObject();
				macroObj.put("MACRO", displayName);
				macroObj.put("MACRO_NAME", macro);
				macroObj.put("uniqueId", row.get("UNIQUE_ID"));
				// A type 0 row whose config lacks SCRIPT_ID is still listed, but without
				// FUNCTION_TYPE or ARGUMENTS.
				if(row.get("FUNCTION_TYPE").equals(0)){
					String conf= "{}";
					if(row.get("CONFIG_DATA")!=null && !row.get("CONFIG_DATA").equals("")){
						conf = (String)row.get("CONFIG_DATA");
					}
					JSONObject configObj = new JSONObject(conf);
					if(configObj.has("SCRIPT_ID")){
						JSONObject scriptObj = getCustomScriptDetails(configObj.getLong("SCRIPT_ID"));
						macroObj.put("FUNCTION_TYPE", 0);
						macroObj.put("ARGUMENTS", scriptObj.opt("ARGUMENTS"));
					}
				}
				// Only type 1 rows have MACRO replaced by the localized display name; type 0 rows
				// keep the raw DISPLAY_NAME.
				if(row.get("FUNCTION_TYPE").equals(1)){
					macroObj.put("MACRO", rb.getString((String)row.get("DISPLAY_NAME")));
					String funcName = (String)row.get("FUNCTION_NAME");
					// Matching is case-insensitive and sets at most one flag, for the encode,
					// decode or find-and-replace functions.
					if(funcName.equalsIgnoreCase("encodeURIComponent")) {
						macroObj.put("isEncodeURIComponentMacro", true);
					}
					else if(funcName.equalsIgnoreCase("decodeURIComponent")) {
						macroObj.put("isDecodeURIComponentMacro", true);
					}else if(funcName.equalsIgnoreCase("findandreplace")){
						macroObj.put("isFindAndReplaceComponentMacro", true);}
					macroObj.put("FUNCTION_TYPE", 1);
				}
				macros.put(macroObj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return macros;
	}

	/**
	 * Returns the UNIQUE_ID of the first row with this exact function name.
	 */
	public static Long getCustomFunctionId(String functionName) {
		// -1 is returned when no row matches or the lookup fails.
		Long functionId = -1L;
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("ADMPCustomFunctionDetails","FUNCTION_NAME"), functionName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPCustomFunctionDetails", criteria);
			if(dataObject != null && !dataObject.isEmpty()) {			
				Row row = dataObject.getFirstRow("ADMPCustomFunctionDetails");
				functionId = (Long) row.get("UNIQUE_ID");				
			}			
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return functionId;
	}
}
