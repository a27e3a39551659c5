// Stand-in harness for servers that can't be had here: one HTTPS server on this machine
// (127.0.0.1:443). The JVM reaches it under the servers' own host names through the hosts file
// and trust store that build/android.sh makes (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore).
package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static HttpsServer server;

    /** Starts the server once per JVM, with its key from the keystore named by stub.keystore. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // One thread per exchange, so a client that stops halfway holds up no other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/drive/v2", DriveServer.INSTANCE);
        server.createContext("/upload/drive/v2", DriveServer.INSTANCE);
        server.createContext("/download/drive/v2", DriveServer.INSTANCE);
        server.createContext("/batch/drive/v2", DriveServer.INSTANCE);
        // Google's and Polly's voice lists share the path; the host name tells them apart.
        server.createContext("/v1/voices", ex -> (ex.getRequestHeaders().getFirst("Host").startsWith("polly.")
                ? VoicesServer.POLLY : VoicesServer.GOOGLE).handle(ex));
        server.createContext("/app/config/CloudVoices.txt", file("CloudVoices.txt", "text/plain"));
        server.createContext("/general/latest/gr/pol.html", file("polly-regions.html", "text/html"));
        server.createContext("/cognitiveservices/voices/list", VoicesServer.AZURE);
        server.start();
    }

    /** Serves a data file of this folder. */
    private static HttpHandler file(String name, String type) {
        return ex -> {
            byte[] body;
            try (InputStream in = StubServer.class.getResourceAsStream(name)) {
                body = in.readAllBytes();
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        };
    }
}
