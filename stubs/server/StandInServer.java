/*
 * Stands in for the terminal server that drives the app's screens over TCP, a program this project
 * cannot have. It knows nothing of any screen: a script is its input.
 *
 * It listens on a loopback port, greets each connection the way the app's handshake expects (plain:
 * "xD"; encrypted: "KEY <pair>", then after the app's KEY reply every line AES-encrypted both ways,
 * with the app's own AesCipher, ScreenUtils and Command classes), prints every line it receives,
 * decrypted, confirms "#id#" commands with "!id", answers PING with PONG and each background
 * message (a type ending in _BG) with BG_STEP, and sends the script's lines in order to the live
 * connection. Script lines:
 *   TEXT      a command line sent as it stands, e.g. #5#ADDDIALOG 1,... A session starts with
 *             BEGINSESSION "host": it carries the session host, which the app waits for (with ping
 *             on) before it handles the server's other commands
 *   ?PREFIX   waits until the app has sent a command whose text (without "#id#") starts with PREFIX,
 *             after the command that the script's previous wait matched
 *   @drop     closes the live connection; the script goes on with the next one
 *   blank lines and lines starting with // are skipped.
 *
 * java -cp <classes and libraries> server.StandInServer <port> <script file> [plain|encrypted]
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import app.background.Command;
import app.background.CommandType;
import app.crypto.AesCipher;
import app.support.ScreenUtils;

public class StandInServer {
    private final ServerSocket serverSocket;
    private final List<String> script;
    private final boolean encrypted;
    private final PrintStream out;
    private final List<String> received = new ArrayList<>();
    private final List<String> unclaimed = new ArrayList<>();
    private int scriptCursor = 0;
    private Connection current;
    private volatile boolean closed = false;

    public StandInServer(int port, List<String> script, boolean encrypted, PrintStream out) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.script = script;
        this.encrypted = encrypted;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <port> <script file> [plain|encrypted]");
            System.exit(2);
        }
        List<String> script = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), script,
                args.length > 2 && args[2].equals("encrypted"), System.out);
        System.out.println("listening on 127.0.0.1:" + server.getPort());
        server.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        new Thread(this::acceptConnections, "StandInServerAccept").start();
        new Thread(this::runScript, "StandInServerScript").start();
    }

    public void close() throws IOException {
        closed = true;
        drop();
        serverSocket.close();
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Closes the live connection, as a server that goes away would.
     */
    public void drop() {
        Connection connection;
        synchronized (this) {
            connection = current;
            current = null;
        }
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Waits until the app has sent a command, not taken by an earlier call, whose text without
     * "#id#" starts with prefix; gives its whole text, or null after timeoutMs.
     */
    public synchronized String waitFor(String prefix, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!closed) {
            for (String line : unclaimed) {
                if (withoutId(line).startsWith(prefix)) {
                    unclaimed.remove(line);
                    return line;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The script's wait: the first command after the one its previous wait matched.
     */
    private synchronized void waitInScript(String prefix) {
        while (!closed) {
            while (scriptCursor < received.size()) {
                if (withoutId(received.get(scriptCursor++)).startsWith(prefix)) {
                    return;
                }
            }
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String withoutId(String text) {
        return text.startsWith("#") && text.indexOf('#', 1) > 0 ? text.substring(text.indexOf('#', 1) + 1) : text;
    }

    private void acceptConnections() {
        while (!closed) {
            try {
                Connection connection = new Connection(serverSocket.accept());
                Connection previous;
                synchronized (this) {
                    previous = current;
                    current = connection;
                }
                if (previous != null) {
                    previous.close();
                }
                connection.greet();
                new Thread(connection::readLines, "StandInServerRead").start();
            } catch (IOException | AesCipher.CryptoException e) {
                if (!closed) {
                    out.println("!! " + e);
                }
            }
        }
    }

    private void runScript() {
        for (String line : script) {
            if (closed) {
                return;
            }
            if (line.trim().isEmpty() || line.startsWith("//")) {
                continue;
            }
            if (line.startsWith("?")) {
                waitInScript(line.substring(1));
            } else if (line.equals("@drop")) {
                drop();
            } else {
                Connection connection = awaitReadyConnection();
                if (connection != null) {
                    connection.send(line);
                }
            }
        }
    }

    private synchronized Connection awaitReadyConnection() {
        while (!closed && (current == null || !current.isReady())) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return current;
    }

    private void onReceived(Connection connection, String text) {
        out.println("<< " + text);
        Command command;
        try {
            command = new Command(text);
        } catch (Throwable e) {
            out.println("!! " + e);
            return;
        }
        if (command.getType() == CommandType.KEY && encrypted) {
            // the app's pair: the key the app decrypts with is built from it as the app builds
            // the session from the server's pair
            connection.sendKey = new AesCipher.Key(ScreenUtils.decodeLong(command.getString(1)),
                    ScreenUtils.decodeLong(command.getString(0)));
        }
        if (command.isRoutable()) {
            connection.send(new Command(command.getId()).serialize(false));
        }
        if (command.getType() == CommandType.PING) {
            connection.send(new Command(CommandType.PONG).serialize(false));
        }
        if (command.getType().name().endsWith("_BG")) {
            connection.send(new Command(CommandType.BG_STEP).serialize(false));
        }
        synchronized (this) {
            received.add(text);
            unclaimed.add(text);
            notifyAll();
        }
    }

    private class Connection {
        private final Socket socket;
        private final PrintWriter writer;
        private AesCipher.Credentials credentials;
        private volatile AesCipher.Key sendKey;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        void greet() throws AesCipher.CryptoException {
            if (encrypted) {
                credentials = AesCipher.generateCredentials();
                send(new Command(CommandType.KEY,
                        ScreenUtils.encodeLong(credentials.getKeyPair().getFirst()),
                        ScreenUtils.encodeLong(credentials.getKeyPair().getSecond())).serialize(false));
            } else {
                send("xD");
            }
        }

        boolean isReady() {
            return !encrypted || sendKey != null;
        }

        synchronized void send(String line) {
            String wire = line;
            if (sendKey != null) {
                try {
                    wire = Base64.getEncoder().encodeToString(
                            AesCipher.encrypt(line.getBytes(StandardCharsets.UTF_8), sendKey));
                } catch (AesCipher.CryptoException e) {
                    out.println("!! " + e);
                    return;
                }
            }
            writer.print(wire + "\r\n");
            writer.flush();
        }

        void readLines() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    String text = decrypt(line);
                    if (text != null) {
                        onReceived(this, text);
                    }
                }
            } catch (IOException e) {
                // closed by either side
            }
            out.println("-- connection closed");
            close();
        }

        /**
         * Lines the app sends after its KEY reply are encrypted with the session it built from this
         * connection's pair; before it (plain mode, the KEY reply itself) they are plain text. A
         * line that should be encrypted and is not gives null.
         */
        private String decrypt(String line) {
            if (sendKey == null) {
                return line;
            }
            try {
                return new String(AesCipher.decrypt(Base64.getDecoder().decode(line), credentials.getKey()), StandardCharsets.UTF_8);
            } catch (AesCipher.CryptoException | IllegalArgumentException e) {
                out.println("!! not encrypted: " + line);
                return null;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
