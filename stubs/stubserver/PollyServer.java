// Stand-in for Amazon Polly's DescribeVoices (a server that can't be had here), at
// polly.<region>.amazonaws.com/v1/voices on the stand-in HTTPS server. It reads the access key id
// from the request's AWS signature (Authorization: AWS4-HMAC-SHA256 Credential=<key id>/...),
// answers from its voice data file for the key ids it is configured with, and refuses any other.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PollyServer implements HttpHandler {
    public static final Set<String> accessKeys = ConcurrentHashMap.newKeySet();
    static final PollyServer INSTANCE = new PollyServer();
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = CREDENTIAL.matcher(auth == null ? "" : auth);
        byte[] body;
        int status;
        if (auth != null && auth.startsWith("AWS4-HMAC-SHA256 ") && m.find() && accessKeys.contains(m.group(1))) {
            try (InputStream in = PollyServer.class.getResourceAsStream("polly-voices.json")) {
                body = in.readAllBytes();
            }
            status = 200;
        } else {
            body = "{\"__type\":\"UnrecognizedClientException\",\"message\":\"The security token included in the request is invalid.\"}".getBytes();
            status = 403;
            ex.getResponseHeaders().set("x-amzn-ErrorType", "UnrecognizedClientException");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
