// Stand-in for the app's update server and log report receiver, which this project cannot have.
// It serves the files of one folder (the update's version.json and the file it names; the query
// string is ignored) and prints the body of every POST (a log report) to its output.
// Run: java standin.UpdateServer <loopback port> <update folder>; the app is pointed at it by its
// update address setting (http://127.0.0.1:<port>/) and its reporting_server asset (port 8081).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
    private final HttpServer server;
    private final File folder;
    private final PrintStream out;

    public UpdateServer(int port, File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]), System.out);
        server.start();
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();

            if ("POST".equals(method)) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                synchronized (out) {
                    out.println("REPORT " + path + " (" + body.length + " bytes)");
                    out.println(new String(body, StandardCharsets.UTF_8));
                    out.flush();
                }
                send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
                return;
            }

            File file = new File(folder, path.substring(1));
            if ("GET".equals(method) && file.isFile()) {
                out.println("GET " + exchange.getRequestURI());
                if (file.getName().endsWith(".json")) {
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                }
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
