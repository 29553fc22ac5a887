// Stands in for the knowledge-base service: a small in-memory server for trying and testing the
// client, not the service itself.
package bd.kb.stub;

import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Serves {@link KbStubResource} at http://localhost:PORT/kb/ to callers with the given Basic
 * credentials.
 */
public final class KbStubServer {

    private static final String BASIC = "Basic ";

    private KbStubServer() {
    }

    /**
     * Arguments: port, username, password. Prints the base URI and serves until stopped.
     */
    public static void main(final String[] args) throws InterruptedException {
        final HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println(baseUri(server));
        Thread.currentThread().join();
    }

    /**
     * Starts a server with empty stores; port 0 takes a free port.
     */
    public static HttpServer start(final int port, final String username, final String password) {
        final String credentials = username + ":" + password;
        final ContainerRequestFilter basicAuth = (final ContainerRequestContext request) -> {
            if (!credentials.equals(decode(request.getHeaderString(HttpHeaders.AUTHORIZATION)))) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            }
        };
        final ResourceConfig config = new ResourceConfig().register(KbStubResource.class).register(basicAuth);
        return JdkHttpServerFactory.createHttpServer(uri(port), config);
    }

    public static URI baseUri(final HttpServer server) {
        return uri(server.getAddress().getPort());
    }

    private static URI uri(final int port) {
        return URI.create("http://localhost:" + port + "/kb/");
    }

    /**
     * The UTF-8 text of Basic credentials, or null when the header holds none.
     */
    private static String decode(final String authorization) {
        if (authorization == null || !authorization.startsWith(BASIC)) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(authorization.substring(BASIC.length())),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
