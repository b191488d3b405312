package com.brinorix.sca.scar.server.api.mapper;

import com.brinorix.sca.scar.server.api.model.ApiError;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.core.JsonParseException;

import java.time.Instant;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;

/**
 * A custom exception handler for {@link JsonParseException}, that is build from Mapper {@link #toResponse(JsonParseException)}.
 *
 */
public class JsonParsingMapper implements ExceptionMapper<JsonParseException> {
	/** The default application logger for static use. */
	private static final Logger LOGGER = SCALoggerFactory.getLogger(JsonParsingMapper.class);

	/**
	 * Creates a new failure flow using the given {@link JsonParseException}.
	 *
	 * @param exception The JSON parsing exception.
	 * @return A failure response with a status {@link Status#BAD_REQUEST}.
	 */
	@Override
	public Response toResponse(final JsonParseException exception) {
		// The parser message is only logged; the client gets a fixed message so payload details
		// are not echoed back.
		LOGGER.error(String.format("Request failed : %s", exception.getMessage()), exception);
		// Every JSON syntax failure is reported as 400 with the "json_parsing_error" code and an
		// explicit JSON media type, whatever the parser position or cause.
		return Response.status(Status.BAD_REQUEST)//
				.status(Status.BAD_REQUEST.getStatusCode())//
				.entity(ApiError.builder()//
						.status(Status.BAD_REQUEST.getStatusCode())//
						.code("json_parsing_error")//
						.message("Error parsing JSON payload")//
						.timestamp(Instant.now())//
						.build())
				.type(MediaType.APPLICATION_JSON_TYPE)//
				.build();
	}
}
