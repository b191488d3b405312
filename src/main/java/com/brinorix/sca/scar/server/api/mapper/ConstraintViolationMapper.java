package com.brinorix.sca.scar.server.api.mapper;

import com.brinorix.sca.scar.server.api.model.ApiError;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;

/**
 * A custom exception handler for {@link ConstraintViolationException}: a payload that fails bean
 * validation is answered with 400 and the list of violations.
 */
public class ConstraintViolationMapper implements ExceptionMapper<ConstraintViolationException> {
	/** The default application logger for static use. */
	private static final Logger LOGGER = SCALoggerFactory.getLogger(ConstraintViolationMapper.class);

	@Override
	public Response toResponse(final ConstraintViolationException exception) {
		// Logged together with the exception so the stack trace is kept. The client receives only
		// the list of violations.
		LOGGER.error(String.format("Request failed : %s", exception.getMessage()), exception);
		// Each violation reads "<property path> <message>", sorted so the message is stable.
		final String violations = Optional.ofNullable(exception.getConstraintViolations())
				.map(Set::stream)
				.map(s -> s.map(ConstraintViolationMapper::describe).sorted().collect(Collectors.joining(", ")))
				.orElse("");
		// A null violation set gives an empty list, so the message is just "Invalid payload: ".
		return Response.status(Status.BAD_REQUEST)//
				.entity(ApiError.builder()//
						.status(Status.BAD_REQUEST.getStatusCode())//
						.code("invalid_payload")//
						.message(String.format("Invalid payload: %s", violations))//
						.timestamp(Instant.now())//
						.build())
				.type(MediaType.APPLICATION_JSON_TYPE)//
				.build();
	}

	private static String describe(final ConstraintViolation<?> violation) {
		final String path = String.valueOf(violation.getPropertyPath());
		// A violation with an empty property path gives only its message, for example "must not be
		// null" instead of "name must not be null".
		return path.isEmpty() ? violation.getMessage() : String.format("%s %s", path, violation.getMessage());
	}
}
