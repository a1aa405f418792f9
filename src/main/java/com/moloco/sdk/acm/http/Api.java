package com.moloco.sdk.acm.http;

/**
 * The API that the SDK's metrics are sent through.
 */
public interface Api {
}
