/*
 * Sits in a WebClient filter chain and inspects each response after the exchange. A 429 answer is
 * replaced by an error signal whose delay comes from parsing the Retry-After header, so callers
 * can wait and send the request again. Other statuses reach the caller untouched, body included.
 */
package com.brinorix.sca.scar.server.sam.handler;

import com.brinorix.sca.scar.server.sam.exception.TooManyRequestsWithRetryException;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Turns a 429 answer into a TooManyRequestsWithRetryException carrying the Retry-After delay
 * (seconds or HTTP date); other answers pass through.
 */
public class SamRateLimitingExchangeFilter implements ExchangeFilterFunction {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(SamRateLimitingExchangeFilter.class);

    /**
     * Used when the header is missing, blank or unreadable.
     */
    private static final Duration DEFAULT_RETRY_AFTER = Duration.ofSeconds(5);

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, ExchangeFunction next) {
        return next.exchange(request).flatMap(response -> {
            if (!HttpStatus.TOO_MANY_REQUESTS.equals(response.statusCode())) {
                return Mono.just(response);
            }
            Duration retryAfter = retryAfter(response.headers().asHttpHeaders().getFirst(HttpHeaders.RETRY_AFTER));
            LOGGER.warn("[SCA Data] Rate limited on {}, retrying in {}", request.url(), retryAfter);
            // The body is released before the error is emitted, so the unread 429 body does not
            // stay held.
            return response.releaseBody().then(Mono.error(new TooManyRequestsWithRetryException(retryAfter)));
        });
    }

    private static Duration retryAfter(String value) {
        if (StringUtils.isBlank(value)) {
            return DEFAULT_RETRY_AFTER;
        }
        try {
            // Seconds form: a negative count such as -3 becomes zero through max.
            return Duration.ofSeconds(Math.max(0, Long.parseLong(value.trim())));
        } catch (NumberFormatException e) {
            try {
                // Date form: a date ten seconds ahead gives about ten seconds, and a past date
                // gives zero.
                Duration untilDate = Duration.between(ZonedDateTime.now(),
                        ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME));
                return untilDate.isNegative() ? Duration.ZERO : untilDate;
            } catch (RuntimeException ex) {
                // Covers parse failures and anything else thrown while reading the date.
                return DEFAULT_RETRY_AFTER;
            }
        }
    }
}
