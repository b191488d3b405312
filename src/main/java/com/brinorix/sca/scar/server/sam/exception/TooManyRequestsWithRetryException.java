package com.brinorix.sca.scar.server.sam.exception;

import java.time.Duration;

/**
 * A 429 answer of the data API, with the delay to wait before sending the request again.
 */
public class TooManyRequestsWithRetryException extends RuntimeException {

    /**
     * Never negative when built by SamRateLimitingExchangeFilter, which floors the delay at zero.
     */
    private final Duration retryAfter;

    public TooManyRequestsWithRetryException(Duration retryAfter) {
        super(String.format("Too many requests, retry after %s", retryAfter));
        this.retryAfter = retryAfter;
    }

    public Duration getRetryAfter() {
        return retryAfter;
    }
}
