package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ad network's server, on this machine: it answers
 * api/v4/mobile_apps/APP/pop_ups/fetch.json with the popup set for APP (an error body for apps it
 * does not serve) and records the bodies posted to api/v4/mobile_apps/APP/installs.json.
 */
public class AdServer implements HttpHandler {

    private static final Pattern PATH = Pattern.compile("/api/v4/mobile_apps/([^/]+)/(pop_ups/fetch|installs)\\.json");

    private final HttpServer server;
    private final Map<String, JSONObject> popups = new HashMap<String, JSONObject>();
    private final List<String> fetches = new ArrayList<String>();
    private final List<String> installs = new ArrayList<String>();

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The address to give the SDK's bcfads.server property. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves a popup with this message and link to the app. */
    public synchronized void serve(String appId, String message, String href) throws JSONException {
        JSONObject link = new JSONObject().put("href", href);
        popups.put(appId, new JSONObject().put("pop_up",
                new JSONObject().put("message", message).put("links", new JSONArray().put(link))));
    }

    /** The bodies of the fetch requests, oldest first. */
    public synchronized List<String> getFetches() {
        return new ArrayList<String>(fetches);
    }

    /** The bodies of the recorded installs, oldest first. */
    public synchronized List<String> getInstalls() {
        return new ArrayList<String>(installs);
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        int status = 404;
        String answer = "{\"error\":\"not found\"}";
        if (matcher.matches() && exchange.getRequestMethod().equals("POST")) {
            synchronized (this) {
                if (matcher.group(2).equals("installs")) {
                    installs.add(body);
                    status = 201;
                    answer = "{}";
                } else {
                    fetches.add(body);
                    JSONObject popup = popups.get(matcher.group(1));
                    if (popup != null) {
                        status = 200;
                        answer = popup.toString();
                    } else {
                        answer = "{\"error\":\"unknown mobile app " + matcher.group(1) + "\"}";
                    }
                }
            }
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        return body.toString("UTF-8");
    }
}
