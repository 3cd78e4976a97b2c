// Stands in for the app's signup endpoint, which can't be reached from here: a small HTTP server on
// the JDK's own com.sun.net.httpserver, on 127.0.0.1.
// Run: java stubs/SignupServer.java PORT (0 picks a free port; the address is printed first), then
// start the app with -Dsignup.url=http://127.0.0.1:PORT/api/addsubscriber.
// It decodes each form POST to /api/addsubscriber, keeps the subscriber, prints it and answers with it.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SignupServer {
    public static void main(String[] args) throws IOException {
        List<Map<String, String>> subscribers = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/addsubscriber", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> subscriber = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                subscriber.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            byte[] answer;
            synchronized (subscribers) {
                subscribers.add(subscriber);
                System.out.println("subscriber " + subscribers.size() + ": " + subscriber);
                answer = subscriber.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/api/addsubscriber");
    }
}
