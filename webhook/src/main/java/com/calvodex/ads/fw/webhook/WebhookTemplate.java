/*
 * Holds one webhook definition: target URL, HTTP method, message fields, and arrays of name/value
 * params and headers. It is filled either from a JSON object or by loading the ADSWebhookTemplates
 * row together with its joined ADSWebhookParams and ADSWebhookHeaders rows. serializeToJson writes
 * the same keys the JSON constructor reads, and setRow copies the scalar fields into a persistence
 * row. executeWebhookTemplate sends the request and reports the outcome in a map. Both
 * constructors log and swallow failures, so an object can come out partly filled.
 */
package com.calvodex.ads.fw.webhook;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebhookTemplate {

    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");

    private Long id;
    private String name;
    private String description;
    private String url;
    private int status;
    private Long userId;
    private Long createdOn;
    private Long lastModified;
    private String method;
    private int messageType;
    private String messageBody;
    private JSONArray params;
    private JSONArray headers;

    /**
     * Reads the keys serializeToJson writes. getLong, getInt and getJSONArray throw on a missing
     * key, and the catch then stops filling. For example, a missing STATUS leaves userId through
     * headers at null or 0. The string fields use optString, so a missing one becomes null without
     * stopping the rest.
     */
    public WebhookTemplate(JSONObject webhookDetails)
    {
        try {
            this.id = webhookDetails.getLong("ID");
            this.name = webhookDetails.optString("NAME", null);
            this.description = webhookDetails.optString("DESCRIPTION", null);
            this.url = webhookDetails.optString("URL", null);
            this.status = webhookDetails.getInt("STATUS");
            this.userId = webhookDetails.getLong("USER_ID");
            this.createdOn = webhookDetails.getLong("CREATED_ON");
            this.lastModified = webhookDetails.getLong("LAST_MODIFIED");
            this.method = webhookDetails.optString("METHOD", null);
            this.messageType = webhookDetails.getInt("MESSAGE_TYPE");
            this.messageBody = webhookDetails.optString("MESSAGE_BODY", null);
            this.params = webhookDetails.getJSONArray("PARAMS");
            this.headers = webhookDetails.getJSONArray("HEADERS");
        }catch (JSONException ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * id is assigned before the query, so it survives a failed load. The single query returns the
     * template row plus all its param and header rows. Each param row becomes an object {PARAM_ID,
     * NAME, VALUE} and each header row {HEADER_ID, NAME, VALUE}, renaming the PARAM_/HEADER_
     * columns to the NAME and VALUE keys that executeWebhookTemplate reads.
     */
    public WebhookTemplate(Long webhookId)
    {
        try {
            this.id = webhookId;
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSWebhookTemplates"));
            query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookParams"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSWebhookTemplates"), Table.getTable("ADSWebhookHeaders"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, 1));
            query.addSelectColumn(Column.getColumn("ADSWebhookTemplates", "*"));
            query.addSelectColumn(Column.getColumn("ADSWebhookParams", "*"));
            query.addSelectColumn(Column.getColumn("ADSWebhookHeaders", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSWebhookTemplates", "WEBHOOK_ID"), webhookId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Row row = dataObj.getRow("ADSWebhookTemplates");
            this.name = (String)row.get("NAME");
            this.description = (String)row.get("DESCRIPTION");
            this.url = (String)row.get("URL");
            // Casting the Object to int unboxes through Integer, so a null STATUS or MESSAGE_TYPE
            // throws. The catch below then leaves every later field unset, including params and
            // headers.
            this.status = (int)row.get("STATUS");
            this.userId = (Long)row.get("USER_ID");
            this.createdOn = (Long)row.get("CREATED_ON");
            this.lastModified = (Long)row.get("LAST_MODIFIED");
            this.method = (String)row.get("METHOD");
            this.messageType = (int)row.get("MESSAGE_TYPE");
            this.messageBody = (String)row.get("MESSAGE_BODY");
            // Both loops reuse the row variable, which no longer holds the template row after this
            // point.
            Iterator it = dataObj.getRows("ADSWebhookParams");
            this.params = new JSONArray();
            while (it.hasNext()) {
                JSONObject obj = new JSONObject();
                row = (Row)it.next();
                obj.put("PARAM_ID", row.get("PARAM_ID"));
                obj.put("NAME", row.get("PARAM_NAME"));
                obj.put("VALUE", row.get("PARAM_VALUE"));
                this.params.put(obj);
            }
            it = dataObj.getRows("ADSWebhookHeaders");
            this.headers = new JSONArray();
            while(it.hasNext()) {
                JSONObject obj = new JSONObject();
                row = (Row)it.next();
                obj.put("HEADER_ID", row.get("HEADER_ID"));
                obj.put("NAME", row.get("HEADER_NAME"));
                obj.put("VALUE", row.get("HEADER_VALUE"));
                this.headers.put(obj);
            }
        }catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * Writes only the scalar columns; id, params and headers are not touched here. Adding the row
     * to a DataObject and storing the param and header rows are left to the caller.
     */
    public void setRow(Row row) {
        try {
            row.set("NAME", this.name);
            row.set("DESCRIPTION", this.description);
            row.set("URL", this.url);
            row.set("STATUS", this.status);
            row.set("USER_ID", this.userId);
            row.set("CREATED_ON", this.createdOn);
            row.set("LAST_MODIFIED", this.lastModified);
            row.set("METHOD", this.method);
            row.set("MESSAGE_TYPE", this.messageType);
            row.set("MESSAGE_BODY", this.messageBody);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * Uses the same key names the JSON constructor expects, so the output can be read back by it.
     * org.json's put removes the key when the value is null, so null fields such as a missing
     * description are simply absent from the result.
     */
    public JSONObject serializeToJson() {
        JSONObject webhookTemplate = new JSONObject();
        try {
            webhookTemplate.put("ID", this.id);
            webhookTemplate.put("NAME", this.name);
            webhookTemplate.put("DESCRIPTION", this.description);
            webhookTemplate.put("URL", this.url);
            webhookTemplate.put("STATUS", this.status);
            webhookTemplate.put("USER_ID", this.userId);
            webhookTemplate.put("CREATED_ON", this.createdOn);
            webhookTemplate.put("LAST_MODIFIED", this.lastModified);
            webhookTemplate.put("METHOD", this.method);
            webhookTemplate.put("MESSAGE_TYPE", this.messageType);
            webhookTemplate.put("MESSAGE_BODY", this.messageBody);
            webhookTemplate.put("PARAMS", this.params);
            webhookTemplate.put("HEADERS", this.headers);

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return webhookTemplate;
    }

    /**
     * Returns a map with isSuccess, showResponse and, when the body is shown, response. A
     * connection is opened on the bare URL first so headers can be set on it; params are attached
     * afterwards as a query string or a body.
     */
    public HashMap executeWebhookTemplate() {
        BufferedReader rd = null;
        HashMap result = new HashMap();
        try {
            StringBuilder modifiedUrl = new StringBuilder();
            modifiedUrl.append(url);
            StringBuilder paramStr = new StringBuilder();
            String contentTypeHeader = null;
            HttpURLConnection connection = ADSURLConnection.openADSURLConnection(modifiedUrl.toString(), 75000, method);

            /* Setting header */
            for(int i = 0; i < headers.length(); i++){
                JSONObject header = (JSONObject)headers.get(i);
                String headerName = header.optString("NAME", null);
                String headerValue = header.optString("VALUE", null);
                if(headerName != null && headerName.equalsIgnoreCase("Content-Type"))
                {
                    contentTypeHeader = headerValue;
                }
                // Every header is set as given. A Content-Type header, matched in any letter case,
                // is also remembered to decide how params are encoded.
                connection.setRequestProperty(headerName, headerValue);
            }

            // For example, "Application/JSON; charset=UTF-8" lowercases to text containing
            // application/json, so this is true.
            boolean isContentTypeJSON = contentTypeHeader != null && contentTypeHeader.toLowerCase().contains("application/json");
            JSONObject finalJsonParams = new JSONObject();

            /* Setting query params */
            for(int i = 0; i < params.length(); i++){
                JSONObject param = (JSONObject)params.get(i);
                if(isContentTypeJSON) {
                    finalJsonParams.put(param.optString("NAME", null), param.optString("VALUE", null));
                }
                else {
                    if(i > 0) {
                        paramStr.append("&");
                    }
                    paramStr.append(URLEncoder.encode(param.optString("NAME", null)) + "=" + URLEncoder.encode(param.optString("VALUE", null)));
                }
            }

            // With no Content-Type header the form encoding is declared. A non-JSON Content-Type
            // keeps the caller's header and still sends the form string. In JSON mode paramStr is
            // empty until here, so it ends up holding only the JSON text.
            if(contentTypeHeader == null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            else if(isContentTypeJSON) {
                paramStr.append(finalJsonParams.toString());
            }

            // Params go into the query only for GET, and only when the URL has no '?' yet. A URL
            // that already carries a query gets none of the params, since only POST writes a body.
            if(method.equalsIgnoreCase("GET") && params.length() > 0 && modifiedUrl.indexOf("?") == -1) {
                modifiedUrl.append("?");
                modifiedUrl.append(paramStr.toString());
                /* the connection was opened on the URL without the params: open it again with the same headers */
                HttpURLConnection getConnection = ADSURLConnection.openADSURLConnection(modifiedUrl.toString(), 75000, method);
                // Only the first value of each request property is copied to the new connection.
                connection.getRequestProperties().forEach((name, values) -> getConnection.setRequestProperty(name, values.get(0)));
                connection = getConnection;
            }

            // Content-Length counts UTF-8 bytes, not characters. For example, the JSON body
            // {"a":"é"} is 9 characters but 10 bytes. Methods other than POST send no body.
            if(method.equalsIgnoreCase("POST")) {
                byte[] paramBytes = paramStr.toString().getBytes("UTF-8");
                connection.setRequestProperty("Content-Length", String.valueOf(paramBytes.length));
                connection.getOutputStream().write(paramBytes);
            }

            // getResponseCode is what actually sends the request. String.valueOf turns a missing
            // content type into the text "null", which matches none of the types below and so
            // avoids a null check.
            int status = connection.getResponseCode();
            String contentType = String.valueOf(connection.getContentType()).toLowerCase();
            int length = connection.getContentLength();

            // Codes below 400 count as success and are read from the normal stream; 400 and above
            // are read from the error stream.
            if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                result.put("isSuccess", true);
            } else {
                rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                result.put("isSuccess", false);
            }

            // The body is read only for these text-like types. For any other type the response key
            // is left out and showResponse is false.
            boolean showResponse = false;
            if(contentType.contains("application/json")
                    || contentType.contains("text/html")
                    || contentType.contains("text/plain")
                    || contentType.contains("text/xml"))
            {
                showResponse = true;
            }
            result.put("showResponse", showResponse);
            LOGGER.log(Level.FINE,"HTTP request error code :: "+status);
            if(showResponse) {
                String line = "";
                StringBuilder response = new StringBuilder();
                // readLine drops the server's own line endings, and each line gets the platform
                // separator, so the text ends with a separator.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append(System.lineSeparator());
                }
                result.put("response", response.toString());
            }
        } catch (Exception e) {
            // Any failure sets isSuccess to false but keeps keys already added. For example, an
            // error while reading the body leaves showResponse true with no response.
            LOGGER.log(Level.INFO, "", e);
            result.put("isSuccess", false);
        } finally {
            // Closing the reader also closes the stream it wraps; the connection itself is not
            // disconnected here.
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "", ex);
                }
            }
        }
        return result;
    }

    public Long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the stored array itself, so changes to it alter what executeWebhookTemplate sends.
     */
    public JSONArray getParams() {
        return params;
    }

    /**
     * Returns the stored array itself, so the caller's changes alter the headers sent.
     */
    public JSONArray getHeaders() {
        return headers;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(JSONArray params) {
        this.params = params;
    }

    public void setHeaders(JSONArray headers) {
        this.headers = headers;
    }

}
