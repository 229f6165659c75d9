/*
 * Stand-in for the app's server, which cannot be had here: it records each installation that
 * POST /appinstallation.php registers (prints its form fields) and answers GET /latestversion.php
 * with the latest version it was started with. Any other request answers 200, so that, set as the
 * JVM's HTTP proxy (http.proxyHost/http.proxyPort), it also answers the app's connectivity probe.
 *
 * Run: java stubs/InstallsServer.java PORT LATEST_VERSION
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class InstallsServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String latestVersion = args[1];
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("InstallsServer on " + server.getLocalSocketAddress() + ", latest version " + latestVersion);
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket, latestVersion);
                } catch (IOException | RuntimeException e) {
                    System.out.println("bad request: " + e);
                }
            }
        }
    }

    private static void answer(Socket socket, String latestVersion) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        // METHOD TARGET VERSION; through a proxy the target is a whole URL
        String[] request = readLine(in).split(" ");
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(header.substring("content-length:".length()).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        String path = URI.create(request[1]).getPath();

        String reply = "";
        if (request[0].equals("POST") && path.endsWith("/appinstallation.php")) {
            printRegistration(body);
            reply = "{\"registered\":true}";
        } else if (path.endsWith("/latestversion.php")) {
            reply = "{\"version\":\"" + latestVersion + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void printRegistration(String form) {
        StringBuilder fields = new StringBuilder("registration:");
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            fields.append(' ').append(URLDecoder.decode(pair[0], StandardCharsets.UTF_8)).append('=')
                    .append(pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println(fields);
    }
}
