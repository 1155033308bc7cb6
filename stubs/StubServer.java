// Stand-in for the widget's servers (widget config and loader script), which can't be had here.
// JDK only: `java stubs/StubServer.java PORT` from the project root serves on 127.0.0.1:PORT
// (0 picks a free port) and prints "listening on PORT". Stores come from stubs/stores.tsv.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    static final Path DIR = Path.of("stubs");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v2/styler/store/widgetConfig", StubServer::widgetConfig);
        server.createContext("/loader.js", exchange -> send(exchange, 200, "application/javascript",
                Files.readString(DIR.resolve("loader.js"))));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void widgetConfig(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (String line : Files.readAllLines(DIR.resolve("stores.tsv"))) {
            String[] store = line.split("\t");
            if (line.startsWith("#") || store.length < 3 || !store[0].equals(query.get("storeId"))) continue;
            if (!store[1].equals(query.get("storeSecret"))) {
                send(exchange, 403, "application/json", "{\"error\":\"wrong store secret\"}");
                return;
            }
            String site = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            send(exchange, 200, "application/json", "{\"config\":[{\"public_site_url\":\"" + site
                    + "\",\"loader_url\":\"" + site + "loader.js\",\"widget_store_user_id_key\":\""
                    + store[2] + "\"}]}");
            return;
        }
        send(exchange, 404, "application/json", "{\"error\":\"unknown store\"}");
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
