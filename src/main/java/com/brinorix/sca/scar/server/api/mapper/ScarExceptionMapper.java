package com.brinorix.sca.scar.server.api.mapper;

import com.brinorix.sca.scar.server.api.model.ApiError;
import com.brinorix.sca.scar.server.core.exception.AbstractScarException;
import com.brinorix.sca.scar.server.core.exception.ConflictException;
import com.brinorix.sca.scar.server.core.exception.ForbiddenException;
import com.brinorix.sca.scar.server.core.exception.InvalidArgumentException;
import com.brinorix.sca.scar.server.core.exception.InvalidStateException;
import com.brinorix.sca.scar.server.core.exception.NotAllowedException;
import com.brinorix.sca.scar.server.core.exception.NotFoundException;
import com.brinorix.sca.scar.server.core.exception.UnauthorisedException;
import com.brinorix.sca.scar.server.core.exception.UnavailableException;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;

/**
 * An {@link ExceptionMapper} to handle domain specific exceptions ({@link AbstractScarException}), providing a specific human readable message
 * and a specific error code (see {@link AbstractScarException#getCode()}.
 *
 */
public class ScarExceptionMapper implements ExceptionMapper<AbstractScarException> {
	/** The mapper logger. */
	private static final Logger LOGGER = SCALoggerFactory.getLogger(ScarExceptionMapper.class);

	/**
	 * A basic mapping between exceptions types and responses status.
	 */
	private static final Map<Class<? extends AbstractScarException>, Status> EXCEPTION_MAPPING = Map.of(//
			InvalidArgumentException.class, Status.BAD_REQUEST, //
			NotFoundException.class, Status.NOT_FOUND, //
			ConflictException.class, Status.CONFLICT, //
			UnauthorisedException.class, Status.UNAUTHORIZED, //
			ForbiddenException.class, Status.FORBIDDEN, //
			InvalidStateException.class, Status.INTERNAL_SERVER_ERROR, //
			NotAllowedException.class, Status.METHOD_NOT_ALLOWED, //
			UnavailableException.class, Status.SERVICE_UNAVAILABLE);

	/**
	 * Handles the given {@link AbstractScarException} to provide basic response with human readable data.
	 * 
	 * @param exception the exception to handle.
	 * @return the response for the given exception.
	 */
	@Override
	public Response toResponse(final AbstractScarException exception) {
		// Unlike the fallback mapper, the exception's own message and code are sent to the client,
		// so domain exception messages must be fit for users to read.
		LOGGER.error(String.format("Request failed : %s", exception.getMessage()), exception);
		// The status is resolved before building the body so the HTTP status and the "status"
		// field in the body are always the same value.
		final Status httpStatus = getStatusForException(exception);
		return Response.status(httpStatus)//
				.entity(ApiError.builder()//
						.status(httpStatus.getStatusCode())//
						.code(exception.getCode())//
						.message(exception.getMessage())//
						.timestamp(Instant.now())//
						.build()//
				).type(MediaType.APPLICATION_JSON_TYPE)//
				.build();
	}

	/**
	 * Provides and {@link Status} depending on the exception type.
	 * 
	 * @param exception
	 *            the exception needing status.
	 * @return status for the given exception.
	 */
	private static Status getStatusForException(final AbstractScarException exception) {
		// Matching uses isAssignableFrom, so subclasses of a mapped exception get its status.
		// Map.of has no iteration order, so if a class ever matched two keys, one being a subclass
		// of the other, the result could vary between runs. Unmatched types fall back to 500.
		return Optional.ofNullable(exception)//
				.flatMap(instance -> EXCEPTION_MAPPING.keySet()//
						.stream()//
						.filter(exceptionClass -> exceptionClass.isAssignableFrom(instance.getClass()))//
						.findFirst()//
						.map(EXCEPTION_MAPPING::get))//
				.orElse(Status.INTERNAL_SERVER_ERROR);
	}
}
