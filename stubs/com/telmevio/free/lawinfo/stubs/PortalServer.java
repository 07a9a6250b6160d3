package com.telmevio.free.lawinfo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the legal portal, which cannot be reached here: a JDK HTTP server on 127.0.0.1 at a
 * free port that answers the two POSTs the popup makes, with pages made from the request.
 * MailAjax/GetMailTemplate?sId=..&title=.. gives the mail template of that document, and
 * <cat>?sId=.. gives the print page of that document.
 */
public class PortalServer {

    private final HttpServer server;

    public PortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The base URL, ending in '/', that the activity takes in place of the portal's. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static String mailTemplate(String sId, String title) {
        return "<html><body><h1>" + title + "</h1><p>document " + sId + "</p></body></html>";
    }

    public static String printPage(String cat, String sId) {
        return "<html><body><h1>" + cat + "</h1><p>print " + sId + "</p></body></html>";
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        String path = exchange.getRequestURI().getPath().substring(1);
        String page = null;
        if ("POST".equals(exchange.getRequestMethod()) && query.containsKey("sId")) {
            if ("MailAjax/GetMailTemplate".equals(path)) {
                page = query.containsKey("title") ? mailTemplate(query.get("sId"), query.get("title")) : null;
            } else if (!path.isEmpty()) {
                page = printPage(path, query.get("sId"));
            }
        }
        byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
