/*
 * Supplies Ktor HttpClient instances through a Kotlin no-argument function object. Each invoke
 * builds a new client whose configuration block is the shared HttpClientInstaller, which installs
 * content negotiation and request timeouts.
 */
package com.moloco.sdk.acm.http;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import io.ktor.client.HttpClient;
import io.ktor.client.HttpClientConfig;
import io.ktor.client.HttpClientJvmKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import io.ktor.client.plugins.HttpTimeoutKt;
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationKt;

public final class HttpClientFactory extends Lambda<HttpClient> implements Function0<HttpClient> {
    public static final HttpClientFactory instance = new HttpClientFactory();

    public HttpClientFactory() {
        super(0);
    }

    @Override
    @NotNull
    public final HttpClient invoke() {
        // This is not cached, so every invoke returns a separate client with its own engine and
        // plugins.
        return HttpClientJvmKt.HttpClient(HttpClientInstaller.instance);
    }

    /**
     * This is the configuration lambda passed to the HttpClient builder. Ktor calls it once per
     * client with the builder as its single argument.
     */
    public static final class HttpClientInstaller extends Lambda implements Function1 {
        public static final HttpClientInstaller instance = new HttpClientInstaller();

        public HttpClientInstaller() {
            super(1);
        }

        public final void installPlugins(@NotNull HttpClientConfig<?> httpClientBuilder) {
            // The parameter name is the Kotlin receiver name, so a null builder is reported under
            // that name.
            Intrinsics.checkNotNullParameter(httpClientBuilder, "$this$HttpClient");
            // The configuration block changes nothing, so both plugins use their default settings.
            httpClientBuilder.install(ContentNegotiationKt.getContentNegotiation(), config -> Unit.INSTANCE);
            httpClientBuilder.install(HttpTimeoutKt.getHttpTimeout(), config -> Unit.INSTANCE);
        }

        @Override
        public Object invoke(Object obj) {
            // This is the untyped bridge Ktor calls. An argument that is not an HttpClientConfig
            // fails with a ClassCastException, and the Unit return fulfils the Function1 contract.
            installPlugins((HttpClientConfig<?>) obj);
            return Unit.INSTANCE;
        }
    }
}
