// Test stand-ins for the servers and the device that the app talks to; JDK classes only.
//
//   java stubs/StandIns.java https <keystore.p12> <password> <apk>
//     One HTTPS server on 127.0.0.1:443 for three host names, told apart by the Host header:
//     - connect.example: the access (licence) server. It refuses every activation and validation
//       with HTTP 401 and never answers a success.
//     - apk.installer.example and installer.example: the download server. /updates.json is computed
//       from the APK it serves (file name, package and version read by `aapt dump badging`, size and
//       SHA-256 read from the file); the APK itself is served at the two addresses the manifest names.
//   java stubs/StandIns.java firetv <address> <port>
//     The Fire TV: accepts TCP connections on the ADB port and closes them (no ADB protocol).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {
    public static void main(String[] args) throws Exception {
        if (args[0].equals("firetv")) {
            fireTv(args[1], Integer.parseInt(args[2]));
        } else {
            https(Path.of(args[1]), args[2].toCharArray(), Path.of(args[3]));
        }
    }

    static void fireTv(String address, int port) throws IOException {
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(address))) {
            System.out.println("stand-in listening on " + address + ":" + port);
            while (true) {
                try (Socket client = server.accept()) {
                    client.shutdownOutput();
                }
            }
        }
    }

    static void https(Path keyStoreFile, char[] password, Path apk) throws Exception {
        String manifest = updateManifest(apk);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String apkName = apk.getFileName().toString();
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                String route = exchange.getRequestMethod() + " " + host + exchange.getRequestURI().getPath();
                exchange.getRequestBody().readAllBytes();
                if (route.equals("POST connect.example/iptv-admin/api/connect-access.php")) {
                    send(exchange, 401, "application/json", "{\"ok\":false,\"error\":\"code_refused\"}".getBytes(StandardCharsets.UTF_8));
                } else if (route.equals("GET apk.installer.example/updates.json")) {
                    send(exchange, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
                } else if (route.equals("GET apk.installer.example/" + apkName) || route.equals("GET installer.example/apk/" + apkName)) {
                    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    exchange.sendResponseHeaders(200, Files.size(apk));
                    try (OutputStream body = exchange.getResponseBody()) {
                        Files.copy(apk, body);
                    }
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        System.out.println("stand-in listening on 127.0.0.1:443");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The update manifest that describes the given APK. */
    static String updateManifest(Path apk) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).redirectErrorStream(true).start();
        String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IOException("aapt dump badging failed: " + badging);
        Matcher identity = Pattern.compile("package: name='([^']*)' versionCode='([^']*)' versionName='([^']*)'").matcher(badging);
        if (!identity.find()) throw new IOException("no package line in: " + badging);

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(apk)) {
            byte[] buffer = new byte[1 << 16];
            for (int count; (count = input.read(buffer)) > 0; ) sha256.update(buffer, 0, count);
        }
        String name = apk.getFileName().toString();
        return "{\"items\":[{"
            + "\"fileName\":\"" + name + "\","
            + "\"packageName\":\"" + identity.group(1) + "\","
            + "\"versionCode\":" + identity.group(2) + ","
            + "\"versionName\":\"" + identity.group(3) + "\","
            + "\"size\":" + Files.size(apk) + ","
            + "\"sha256\":\"" + HexFormat.of().formatHex(sha256.digest()) + "\","
            + "\"url\":\"https://apk.installer.example/" + name + "\","
            + "\"urlAlt\":\"https://installer.example/apk/" + name + "\"}]}";
    }
}
