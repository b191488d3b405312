/*
 * Turns any exception that escapes a Jersey resource into a JSON error response. toResponse first
 * logs the failure, then routes the exception by type. A WebApplicationException goes to an
 * overload that keeps its own status, message and location. Any other exception goes to an
 * overload that looks up a status in a fixed class-to-status table and defaults to 500. Both
 * overloads return an ErrorMessage body holding the numeric status and a message.
 */
package com.brinorix.sca.starter.jersey;

import com.brinorix.sca.util.java.Optionals;
import com.brinorix.sca.util.java.exception.IllegalKeyException;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

/**
 * Jersey global exception manager.
 */
@Provider
public class GlobalExceptionMapper implements ExceptionMapper<Throwable> {
    private static final Logger LOGGER = SCALoggerFactory.getLogger(GlobalExceptionMapper.class);

    /**
     * Exception mapping, find response by exception class.
     */
    private static final Map<Class<? extends Throwable>, Status> mapping = Collections.unmodifiableMap(new HashMap<Class<? extends Throwable>, Status>() {
        {
            put(IllegalArgumentException.class, BAD_REQUEST);
            // Both IllegalStateException and IOException map to 503.
            put(IllegalStateException.class, SERVICE_UNAVAILABLE);
            put(IOException.class, SERVICE_UNAVAILABLE);
            put(NoSuchElementException.class, NOT_FOUND);
            put(IllegalKeyException.class, CONFLICT);
            // This key is an Error, not an Exception, but it is still matched because the mapper
            // accepts any Throwable.
            put(IllegalAccessError.class, UNAUTHORIZED);
        }
    });

    @Override
    public Response toResponse(Throwable throwable) {
        // Logs the class name of the throwable's cause, not of the throwable itself; when there is
        // no throwable or no cause, it logs "unknown reason".
        LOGGER.error("Request fail : " + Optional
                .ofNullable(throwable)
                .map(Throwable::getCause)
                .map(Object::getClass)
                .map(Class::getName)
                .orElse("unknown reason"));
        // The message and full stack trace are logged only when debug is enabled.
        Optional
                .of(LOGGER)
                .filter(Logger::isDebugEnabled)
                .ifPresent(l -> LOGGER.debug("Request fail : " + Optional
                        .ofNullable(throwable)
                        .map(Throwable::getMessage)
                        .orElse("unknown reason"), throwable));
        // Overloads are resolved at compile time. The map step holds a WebApplicationException, so
        // it calls the WebApplicationException overload, and orElseGet calls the Throwable
        // overload. A null throwable takes the second path and becomes a 500.
        return Optional
                .ofNullable(throwable)
                .filter(WebApplicationException.class::isInstance)
                .map(WebApplicationException.class::cast)
                .map(this::buildResponse)
                .orElseGet(() -> this.buildResponse(throwable));
    }

    /**
     * Search the HTTP response code corresponding to the exception class and construct the response.
     *
     * @param throwable exception to map.
     * @return response case build.
     */
    private Response buildResponse(Throwable throwable) {
        Status status = Optional
                .ofNullable(throwable)
                .map(Object::getClass)
                .map(mapping::get)
                .orElse(INTERNAL_SERVER_ERROR);
        // The body message is the enum name, for example NOT_FOUND, not the exception's message.
        return Response
                .status(status)
                .entity(new ErrorMessage(status.getStatusCode(), status.name()))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    /**
     * Jersey internal exception handling.
     */
    private Response buildResponse(WebApplicationException e) {
        // The status code and message come from the exception's own response.
        Response.ResponseBuilder builder = Response
                .status(e.getResponse().getStatus())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ErrorMessage(e.getResponse().getStatus(), e.getMessage()));
        // A Location header on the exception's response is copied to the new response when
        // present.
        Optional.ofNullable(e.getResponse())
                .map(Response::getLocation)
                .ifPresent(builder::location);
        return builder.build();
    }

    /**
     * JSON body response on exception.
     */
    public static class ErrorMessage {
        private int status;
        private String message;

        /**
         * Together with the setters, lets a bean-style binder create the object and fill it field
         * by field.
         */
        public ErrorMessage() {

        }

        public ErrorMessage(int status, String message) {
            this.status = status;
            // Falls back to UNKNOWN when Optionals.ofEmptyString yields an empty result for the
            // message.
            this.message = Optionals.ofEmptyString(message).orElse("UNKNOWN");
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
