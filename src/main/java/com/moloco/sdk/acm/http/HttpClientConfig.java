/*
 * Holds one process-wide HTTP client and base URL, and lazily builds a single DefaultApi from
 * them. configure must run before the first getApi call, because the lazy initializer reads the
 * two static fields and fails if either is still unset. Only the first configure call takes
 * effect.
 */
package com.moloco.sdk.acm.http;

import kotlin.jvm.functions.Function0;

import io.ktor.client.HttpClient;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.jetbrains.annotations.NotNull;

public final class HttpClientConfig {
    @NotNull
    public static final HttpClientConfig instance = new HttpClientConfig();
    @NotNull
    public static final Lazy apiLazy = LazyKt.lazy(HttpClientInitializer.instance);

    public static HttpClient httpClient;
    public static String apiUrl;

    public static final HttpClient getHttpClient() {
        return httpClient;
    }

    public static final String getApiUrl() {
        return apiUrl;
    }

    public final void configure(@NotNull HttpClient httpClient, @NotNull String apiUrl) {
        Intrinsics.checkNotNullParameter(httpClient, "httpClient");
        Intrinsics.checkNotNullParameter(apiUrl, "apiUrl");
        // The check is only on httpClient, but both fields are written together, so a later call
        // with a different URL is silently ignored as well.
        if (HttpClientConfig.httpClient == null) {
            HttpClientConfig.httpClient = httpClient;
            HttpClientConfig.apiUrl = apiUrl;
        }
    }

    @NotNull
    public final Api getApi() {
        // The first call builds the DefaultApi from the configured client and URL, and every later
        // call returns that same object.
        return (Api) apiLazy.getValue();
    }

    public static final class HttpClientInitializer extends Lambda<DefaultApi> implements Function0<DefaultApi> {
        public static final HttpClientInitializer instance = new HttpClientInitializer();

        public HttpClientInitializer() {
            super(0);
        }

        @Override
        @NotNull
        public final DefaultApi invoke() {
            // These null checks raise Kotlin's uninitialized-property exception, naming the field
            // that was never configured.
            HttpClient httpClient = HttpClientConfig.getHttpClient();
            if (httpClient == null) {
                Intrinsics.throwUninitializedPropertyAccessException("httpClient");
            }
            String apiUrl = HttpClientConfig.getApiUrl();
            if (apiUrl == null) {
                Intrinsics.throwUninitializedPropertyAccessException("apiUrl");
            }
            return new DefaultApi(httpClient, apiUrl);
        }
    }
}
