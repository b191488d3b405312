package com.brinorix.sca.scar.server.api.mapper;

import com.brinorix.sca.scar.server.api.model.ApiError;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.time.Instant;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;

/**
 * A custom exception handler for {@link JsonMappingException}, that is build from Mapper {@link #toResponse(JsonMappingException)}.
 *
 */
public class JsonProcessingMapper implements ExceptionMapper<JsonMappingException> {

	/** The default application logger for static use. */
	private static final Logger LOGGER = SCALoggerFactory.getLogger(JsonProcessingMapper.class);

	/**
	 * Creates a new failure flow using the given {@link JsonMappingException}.
	 *
	 * @param exception The JSON processing exception.
	 * @return A failure response with a status {@link Status#BAD_REQUEST}.
	 */
	@Override
	public Response toResponse(final JsonMappingException exception) {
		// The mapping message is only logged; the client gets a fixed message instead of the
		// databind details.
		LOGGER.error(String.format("Request failed : %s", exception.getMessage()), exception);
		// A payload that is valid JSON but cannot be bound to the target type is reported as 400
		// with the "json_mapping_error" code, kept distinct from syntax errors.
		return Response.status(Status.BAD_REQUEST)//
				.status(Status.BAD_REQUEST.getStatusCode())//
				.entity(ApiError.builder()//
						.status(Status.BAD_REQUEST.getStatusCode())//
						.code("json_mapping_error")//
						.message("Error mapping the JSON payload")//
						.timestamp(Instant.now())//
						.build())
				.type(MediaType.APPLICATION_JSON_TYPE)//
				.build();
	}

}
