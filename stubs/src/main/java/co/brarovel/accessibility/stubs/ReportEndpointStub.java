/*
 * Stand-in for the scan report endpoint (PUT /api/automated-scan/result/android) that both
 * AccessibilityChecker libraries upload to, which can't be reached from here. It checks the bearer
 * key and the report's shape, keeps each valid report as one JSON line in a file and prints a
 * summary of it. It is not the real service.
 */
package co.brarovel.accessibility.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves every request through one HttpServer context on "/", whose handler checks the path, then
 * the method, then the exact bearer header, answering 404, 405 or 401 in that order and closing
 * each exchange afterwards. A passing request goes to receiveReport, which answers 400 unless the
 * body is an object whose data has a name and a results array. Otherwise it appends the report to
 * the file, prints counts per result type, and returns the result count.
 */
public class ReportEndpointStub {

    private static final String REPORT_PATH = "/api/automated-scan/result/android";

    private final String apiKey;
    private final Path reportFile;
    // Keeps null fields, such as a null title, in the stored line, as the checkers send them.
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public ReportEndpointStub(String apiKey, Path reportFile) {
        this.apiKey = apiKey;
        this.reportFile = reportFile;
    }

    /**
     * Arguments: host:port to listen on (e.g. 127.0.0.1:8080), the API key it accepts, and the
     * file that valid reports are appended to.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: ReportEndpointStub <host:port> <api key> <report file>");
            System.exit(2);
        }
        int colon = args[0].lastIndexOf(':');
        InetSocketAddress address = new InetSocketAddress(args[0].substring(0, colon),
                Integer.parseInt(args[0].substring(colon + 1)));
        ReportEndpointStub stub = new ReportEndpointStub(args[1], Paths.get(args[2]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Report endpoint stand-in listening on http://" + args[0] + REPORT_PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!REPORT_PATH.equals(exchange.getRequestURI().getPath())) {
                respond(exchange, 404, "{\"error\":\"not found\"}");
            } else if (!"PUT".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "PUT");
                respond(exchange, 405, "{\"error\":\"method not allowed, use PUT\"}");
            } else if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, "{\"error\":\"missing or wrong bearer key\"}");
            } else {
                receiveReport(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void receiveReport(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject report = null;
        JsonObject data = null;
        try {
            report = JsonParser.parseString(body).getAsJsonObject();
            data = report.getAsJsonObject("data");
        } catch (RuntimeException e) {
            // Not JSON, not an object, or a data field that is not an object: a 400 below.
        }
        if (data == null || !data.has("name") || !(data.get("results") instanceof JsonArray)) {
            respond(exchange, 400, "{\"error\":\"expected a JSON report with data.name and a data.results array\"}");
            return;
        }
        JsonArray results = data.getAsJsonArray("results");

        Files.writeString(reportFile, gson.toJson(report) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        Map<String, Integer> countByType = new TreeMap<>();
        for (JsonElement result : results) {
            JsonElement type = result.isJsonObject() ? result.getAsJsonObject().get("type") : null;
            countByType.merge(type == null || type.isJsonNull() ? "UNKNOWN" : type.getAsString(), 1, Integer::sum);
        }
        System.out.println("Scan " + data.get("name") + (data.has("type") ? " (" + data.get("type").getAsString() + ")" : "")
                + ": " + results.size() + " results " + countByType);
        respond(exchange, 200, "{\"status\":\"saved\",\"results\":" + results.size() + "}");
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
