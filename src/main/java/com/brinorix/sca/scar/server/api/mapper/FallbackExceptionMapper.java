package com.brinorix.sca.scar.server.api.mapper;

import com.brinorix.sca.scar.server.api.model.ApiError;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;

/**
 * A fallback {@link ExceptionMapper} that is able to hook all the unmapped {@link Throwable}.
 *
 */
public class FallbackExceptionMapper implements ExceptionMapper<Throwable> {
	/** The fallback logger. */
	private static final Logger LOGGER = SCALoggerFactory.getLogger(FallbackExceptionMapper.class);

	/**
	 * A basic mapping between exceptions types and responses status, for java native exceptions.
	 */
	private static final Map<Class<? extends Throwable>, Status> EXCEPTION_MAPPING = Map.of(IllegalArgumentException.class, Status.BAD_REQUEST, //
			NoSuchElementException.class, Status.NOT_FOUND, //
			IllegalAccessError.class, Status.UNAUTHORIZED, //
			IllegalStateException.class, Status.INTERNAL_SERVER_ERROR);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Response toResponse(final Throwable throwable) {
		// The null case is logged as "Unknown reason" so the format call never depends on a
		// throwable being present; the throwable itself is passed separately so the stack trace is
		// kept.
		LOGGER.error(String.format("Request failed : %s", Optional.ofNullable(throwable).map(Throwable::getMessage).orElse("Unknown reason")), throwable);
		// A WebApplicationException already carries the response chosen by whoever threw it, so it
		// is returned as is; everything else, including null, falls through to the generic error
		// body.
		return Optional.ofNullable(throwable)//
				.filter(WebApplicationException.class::isInstance)//
				.map(WebApplicationException.class::cast)//
				.map(WebApplicationException::getResponse)//
				.orElseGet(() -> makeJavaException(throwable));
	}

	/**
	 * Builds the response for the given throwable, using its mapped {@link Status} if the map handles it.
	 * 
	 * @param throwable
	 *            the throwable to process.
	 * @return the response for the given throwable.
	 */
	private Response makeJavaException(final Throwable throwable) {
		// The lookup is by exact class, so a subclass such as NumberFormatException is not found
		// under IllegalArgumentException and ends as 500; null and unmapped types also give 500.
		final Status status = Optional.ofNullable(throwable)//
				.map(Object::getClass)//
				.map(EXCEPTION_MAPPING::get)//
				.orElse(Status.INTERNAL_SERVER_ERROR);
		// The body always reads "unexpected_error" whatever the status, so the throwable's message
		// never reaches the client.
		return Response.status(status)//
				.entity(ApiError.builder()//
						.status(status.getStatusCode())//
						.code("unexpected_error")//
						.message("An unexpected error occurred")//
						.timestamp(Instant.now())//
						.build())//
				.build();
	}
}
