// Stand-in for the download and report servers (downloads.example, reports.example), which can't be
// reached from here: one HTTPS server on 127.0.0.1:443 with a self-signed certificate for both
// names, made with keytool at start and trusted by the JDK's HTTPS client. GET serves the files of
// a folder; POST /api/Shop/ClientReport keeps each report and answers by its content.
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ExampleServers implements AutoCloseable {
    private static final String PASSWORD = "example";

    private final File files;
    private final HttpsServer server;
    private final List<String> reports = new CopyOnWriteArrayList<>();

    /** Starts serving the files under the given folder, by URL path. */
    public ExampleServers(File files) throws Exception {
        this.files = files.getCanonicalFile();
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore keys = certificate();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        // This sets the default for the whole JVM. From here on, each HttpsURLConnection that has
        // no socket factory of its own trusts the certificate made here and no public certificate
        // authority.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The bodies of the reports received, in order. */
    public List<String> reports() {
        return reports;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static KeyStore certificate() throws Exception {
        File store = File.createTempFile("example-servers", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "servers", "-keyalg", "EC", "-dname", "CN=downloads.example",
                "-ext", "SAN=dns:downloads.example,dns:reports.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        store.delete();
        return keys;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] answer;
        if ("POST".equals(exchange.getRequestMethod()) && "/api/Shop/ClientReport".equals(path)) {
            reports.add(body);
            answer = ("{\"code\":\"" + (goodReport(body) ? "1" : "0") + "\"}").getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(files, path).getCanonicalFile();
            if ("GET".equals(exchange.getRequestMethod()) && file.isFile()
                    && file.getPath().startsWith(files.getPath() + File.separator)) {
                answer = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                answer = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static boolean goodReport(String body) {
        try {
            JSONObject report = new JSONObject(body);
            return report.optInt("shopId") > 0 && report.get("shell") instanceof String
                    && report.get("page") instanceof String && report.get("platform") instanceof String;
        } catch (JSONException e) {
            return false;
        }
    }
}
