package app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the download servers the app fetches from: https://maps.example/ (object
 * databases, .version files, sheet-name CSV), http://dhm-tiles.example/DHM/, the tile servers of
 * the region JSONs (http://tiles.example/...), https://trails.example/ and http://downloads.example/.
 * A static file server on port 80 (http) and 443 (https, with a self-signed key made by keytool at
 * start): a request for http(s)://HOST/PATH answers the file ROOT/HOST/PATH, or 404.
 * The host names must resolve to 127.0.0.1 (the test JVM uses -Djdk.net.hosts.file); trust()
 * makes this JVM's HttpsURLConnection accept the key.
 * Run: java -cp target/classes app.stubs.FileServer FOLDER
 */
public final class FileServer {
    public static final String HOSTS = "maps.example,tiles.example,dhm-tiles.example,trails.example,downloads.example";
    private static SSLContext clientContext;
    private final HttpServer http;
    private final HttpsServer https;

    private FileServer(File root) throws Exception {
        File dir = Files.createTempDirectory("fileserver").toFile();
        File keyFile = new File(dir, "key.p12");
        char[] pass = "changeit".toCharArray();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=maps.example", "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"),
                "-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyFile)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/", exchange -> serve(root, exchange));
        http.start();
        https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        https.createContext("/", exchange -> serve(root, exchange));
        https.start();
    }

    public static FileServer start(File root) throws Exception {
        return new FileServer(root);
    }

    /** Lets HttpsURLConnection in this JVM trust the key of the last started server. */
    public static void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static void serve(File root, HttpExchange exchange) throws java.io.IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        File file = new File(new File(root, host), exchange.getRequestURI().getPath());
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        System.out.println("Serving " + args[0] + " on ports 80 and 443");
    }
}
