/*
 * Builds one Basic Authorization value at construction and puts it on each outgoing request,
 * replacing any value already there.
 */
package bd.kb;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.core.HttpHeaders;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Puts HTTP Basic credentials on every request, encoded from the UTF-8 bytes of
 * username:password.
 */
class Utf8BasicAuthFilter implements ClientRequestFilter {

    private final String authorization;

    Utf8BasicAuthFilter(final String username, final String password) {
        // The UTF-8 bytes are fixed here, so a non-ASCII password encodes the same way on every
        // platform; for user and pw the value is Basic dXNlcjpwdw==.
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void filter(final ClientRequestContext requestContext) {
        requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, authorization);
    }
}
