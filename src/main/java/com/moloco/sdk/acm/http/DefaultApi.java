package com.moloco.sdk.acm.http;

import io.ktor.client.HttpClient;

import org.jetbrains.annotations.NotNull;

/**
 * The Api over the configured client, for the configured base URL.
 */
public final class DefaultApi implements Api {
    @NotNull
    public final HttpClient httpClient;
    @NotNull
    public final String apiUrl;

    public DefaultApi(@NotNull HttpClient httpClient, @NotNull String apiUrl) {
        this.httpClient = httpClient;
        this.apiUrl = apiUrl;
    }
}
