/*
 * Tests WebhookTemplate's JSON round trip, its loading by id from stored rows, and the HTTP
 * requests executeWebhookTemplate sends. A local server records each request's method, URI,
 * Content-Type and body in received, which the tests read after each call. details builds a
 * template with params a=1 and b="x y" and the given headers.
 */
package com.calvodex.ads.fw.webhook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebhookTemplateTest {

    private static String url;
    private static String received;

    @BeforeClass
    public static void startReceiver() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the response is sent, so by the time the webhook call returns,
            // received already describes its request.
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Path /fail answers "bad" and every other path "ok"; the status follows from the
            // length, 3 bytes giving 500 and 2 giving 200.
            byte[] answer = exchange.getRequestURI().getPath().equals("/fail") ? "bad".getBytes() : "ok".getBytes();
            // /empty answers without a Content-Type, to check that such a response still counts as
            // success.
            if (!exchange.getRequestURI().getPath().equals("/empty")) {
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
            }
            exchange.sendResponseHeaders(answer.length == 3 ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
    }

    private static JSONObject pair(String name, String value) {
        return new JSONObject().put("NAME", name).put("VALUE", value);
    }

    private static JSONObject details(String method, String url, JSONObject... headers) {
        return new JSONObject().put("ID", 7L).put("NAME", "Notify").put("URL", url).put("STATUS", 1).put("USER_ID", 2L)
                .put("CREATED_ON", 3L).put("LAST_MODIFIED", 4L).put("METHOD", method).put("MESSAGE_TYPE", 0)
                .put("PARAMS", new JSONArray().put(pair("a", "1")).put(pair("b", "x y"))).put("HEADERS", new JSONArray(headers));
    }

    @Test
    public void serializesBackToTheJsonItWasBuiltFrom() {
        JSONObject json = details("GET", url, pair("X-Key", "k"));
        // similar compares the JSON objects regardless of key order.
        assertTrue(json.similar(new WebhookTemplate(json).serializeToJson()));
    }

    @Test
    public void storedTemplateLoadsBackByIdWithParamsAndHeaders() throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dataObject = persistence.constructDataObject();
        Row row = new Row("ADSWebhookTemplates");
        new WebhookTemplate(details("POST", url)).setRow(row);
        dataObject.addRow(row);
        persistence.add(dataObject);
        // Child rows go into the same DataObject, keyed by the WEBHOOK_ID the first add wrote
        // back; the second add must write only rows not yet written.
        for (String child : new String[] {"PARAM:a", "PARAM:b", "HEADER:X-Key", "HEADER:X-Other"}) {
            String[] kind = child.split(":");
            Row childRow = new Row(kind[0].equals("PARAM") ? "ADSWebhookParams" : "ADSWebhookHeaders");
            childRow.set("WEBHOOK_ID", row.get("WEBHOOK_ID"));
            childRow.set(kind[0] + "_NAME", kind[1]);
            childRow.set(kind[0] + "_VALUE", kind[1] + "!");
            dataObject.addRow(childRow);
        }
        persistence.add(dataObject);

        JSONObject loaded = new WebhookTemplate((Long) row.get("WEBHOOK_ID")).serializeToJson();
        // Params come back as a, b and headers as X-Key, X-Other, and b's value shows the values
        // are loaded too.
        assertEquals("POST Notify [a, b] [X-Key, X-Other] b!", loaded.getString("METHOD") + " " + loaded.getString("NAME") + " "
                + names(loaded, "PARAMS") + " " + names(loaded, "HEADERS") + " " + loaded.getJSONArray("PARAMS").getJSONObject(1).getString("VALUE"));
    }

    private static String names(JSONObject template, String list) {
        return template.getJSONArray(list).toList().stream().map(pair -> ((Map) pair).get("NAME")).toList().toString();
    }

    private static HashMap execute(String method, String url, JSONObject... headers) {
        return new WebhookTemplate(details(method, url, headers)).executeWebhookTemplate();
    }

    @Test
    public void getSendsParamsInTheQueryAndAnswersTheResponse() {
        HashMap result = execute("GET", url, pair("Content-Type", "text/plain"));
        // GET puts the params in the query, with the space of "x y" encoded as '+', and sends the
        // header as given and no body, hence the trailing space.
        assertEquals("GET /hook?a=1&b=x+y text/plain ", received);
        // The response text comes back followed by a line separator.
        assertEquals("true true ok" + System.lineSeparator(), result.get("isSuccess") + " " + result.get("showResponse") + " " + result.get("response"));
        // A 500 answer gives isSuccess false but still returns the body.
        result = execute("POST", url.replace("/hook", "/fail"));
        assertEquals("false bad" + System.lineSeparator(), result.get("isSuccess") + " " + result.get("response"));
        assertEquals(true, execute("GET", url.replace("/hook", "/empty")).get("isSuccess"));
    }

    @Test
    public void postSendsParamsAsFormOrAsJson() {
        // With no Content-Type header, POST sends the params form-encoded.
        execute("POST", url);
        assertEquals("POST /hook application/x-www-form-urlencoded a=1&b=x+y", received);
        execute("POST", url, pair("Content-Type", "application/x-www-form-urlencoded"));
        assertEquals("POST /hook application/x-www-form-urlencoded a=1&b=x+y", received);
        // A JSON type, with or without a charset, sends the params as a JSON object of string
        // values, compared ignoring key order.
        for (String json : new String[] {"application/json", "application/json; charset=UTF-8"}) {
            execute("POST", url, pair("Content-Type", json));
            assertTrue(received.startsWith("POST /hook " + json + " {"));
            assertTrue(new JSONObject("{\"a\":\"1\",\"b\":\"x y\"}").similar(new JSONObject(received.substring(received.indexOf('{')))));
        }
    }
}
