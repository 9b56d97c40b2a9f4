/*
 * Supplies the bearer token that `ApiClient` puts into each request's Authorization header.
 */
package com.raltalia.nachkalkulation.core.client;

import java.io.IOException;

/** Supplies the bearer token sent with every API call. */
public interface AccessTokenProvider {

    String accessToken() throws IOException;
}
