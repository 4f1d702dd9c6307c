// A small stand-in for an Elasticsearch 8 server, for local runs and the tests: HTTPS with a
// self-signed certificate made at start, basic auth, and the bulk endpoint that
// ElasticsearchCustomClient calls, keeping documents in memory. It is not Elasticsearch.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ElasticsearchStub {

    /** Stored documents by "index/id", and their versions. */
    static final Map<String, JSONObject> documents = new ConcurrentHashMap<>();
    static final Map<String, Long> versions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start(args[0], args[1], 9200);
        System.out.println("Elasticsearch stand-in listening on https://127.0.0.1:9200");
    }

    static HttpsServer start(String username, String password, int port) throws Exception {
        char[] storePassword = "stand-in".toCharArray();
        File keyStoreFile = File.createTempFile("stand-in", ".p12");
        keyStoreFile.delete();
        keyStoreFile.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStoreFile.getPath(), "-storepass", new String(storePassword), "-alias", "stand-in",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keyStoreFile, storePassword), storePassword);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        String credentials = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // Only _bulk is served; other paths get the server's 404, where Elasticsearch has its full
        // REST API.
        server.createContext("/_bulk", exchange -> {
            try {
                if (credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 200, bulk(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"security\"");
                    answer(exchange, 401, "{\"error\":\"unable to authenticate user\",\"status\":401}");
                }
            } catch (Exception exception) {
                // Any exception answers 400 with a bare error string, where Elasticsearch sends an
                // error object with type and reason.
                answer(exchange, 400, "{" + JSONObject.toString("error", String.valueOf(exception.getMessage())) + "}");
            }
        });
        server.start();
        return server;
    }

    /** Reads each action line and its document line, and answers one item per document. */
    static String bulk(String body) throws Exception {
        long started = System.currentTimeMillis();
        JSONParser parser = new JSONParser();
        String[] lines = body.split("\n");
        JSONArray items = new JSONArray();
        boolean errors = false;

        // Each action is paired with the next line as its document, whereas a delete in
        // Elasticsearch has no document line; the action name is not otherwise used.
        for (int i = 0; i + 1 < lines.length; i += 2) {
            JSONObject action = (JSONObject) parser.parse(lines[i]);
            String operation = (String) action.keySet().iterator().next();
            JSONObject metadata = (JSONObject) action.get(operation);
            JSONObject document = (JSONObject) parser.parse(lines[i + 1]);
            String index = (String) metadata.get("_index");
            String id = metadata.get("_id") == null ? UUID.randomUUID().toString() : (String) metadata.get("_id");

            JSONObject item = new JSONObject();
            item.put("_index", index);
            item.put("_id", id);
            String badField = null;
            for (Object key : document.keySet()) {
                String field = (String) key;
                // Only empty top-level names or ones starting or ending with a dot are refused;
                // Elasticsearch also refuses values that conflict with the mapping.
                if (field.isEmpty() || field.startsWith(".") || field.endsWith(".")) {
                    badField = field;
                }
            }

            if (badField != null) {
                errors = true;
                JSONObject error = new JSONObject();
                error.put("type", "document_parsing_exception");
                error.put("reason", "field name cannot be empty, or begin or end with a [.]: [" + badField + "]");
                item.put("status", 400L);
                item.put("error", error);
            } else {
                String key = index + "/" + id;
                Long version = versions.merge(key, 1L, Long::sum);
                documents.put(key, document);
                item.put("status", version == 1 ? 201L : 200L);
                item.put("result", version == 1 ? "created" : "updated");
                item.put("_version", version);
                System.out.println("stored " + index + " " + id + " " + document.toJSONString());
            }
            JSONObject result = new JSONObject();
            result.put(operation, item);
            items.add(result);
        }

        JSONObject response = new JSONObject();
        response.put("took", System.currentTimeMillis() - started);
        response.put("errors", errors);
        response.put("items", items);
        return response.toJSONString();
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
