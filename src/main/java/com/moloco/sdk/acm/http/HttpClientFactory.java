package com.moloco.sdk.acm.http;

import functions.Function0;
import functions.Function1;

import httpclient.HttpClient;
import httpclient.HttpClientBuilder;
import httpclient.HttpClients;

import kotlin88.jvm.internal.Intrinsics;
import kotlin88.jvm.internal.Lambda;

import stdlib.Unit;

import org.jetbrains.annotations.NotNull;

import plugins.ContentNegotiation;
import plugins.HttpTimeout;

/**
 * Creates an HttpClient with content negotiation and request timeouts installed.
 */
public final class HttpClientFactory extends Lambda<HttpClient> implements Function0<HttpClient> {
    public static final HttpClientFactory instance = new HttpClientFactory();

    public HttpClientFactory() {
        super(0);
    }

    @Override
    @NotNull
    public final HttpClient invoke() {
        return HttpClients.create(HttpClientInstaller.instance);
    }

    public static final class HttpClientInstaller extends Lambda implements Function1 {
        public static final HttpClientInstaller instance = new HttpClientInstaller();

        public HttpClientInstaller() {
            super(1);
        }

        public final void installPlugins(@NotNull HttpClientBuilder<?> httpClientBuilder) {
            Intrinsics.checkNotNullParameter(httpClientBuilder, "$this$HttpClient");
            // The mask 2 leaves the configuration block at its default, so both plugins use their
            // default settings.
            HttpClientBuilder.install$default(httpClientBuilder, ContentNegotiation.INSTANCE, null, 2, null);
            HttpClientBuilder.install$default(httpClientBuilder, HttpTimeout.INSTANCE, null, 2, null);
        }

        @Override
        public Object invoke(Object obj) {
            // Generic Function1 entry point; it returns Unit as the Kotlin-style signature
            // requires.
            installPlugins((HttpClientBuilder) obj);
            return Unit.INSTANCE;
        }
    }
}
