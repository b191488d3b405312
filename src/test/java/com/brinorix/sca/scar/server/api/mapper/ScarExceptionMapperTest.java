/*
 * Checks that ScarExceptionMapper turns each kind of domain exception into a JAX-RS Response whose
 * HTTP status and ApiError body match that exception. One mapper handles a table of exception
 * instances. For each one, the response status, the body's status, and the body's code and message
 * are compared with the expected status and with the exception's own values.
 */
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
import com.brinorix.sca.scar.server.util.exception.ExecutorBusyException;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ScarExceptionMapperTest {

    /** Each domain error family answers its HTTP status, subclasses included, with code and message in the body. */
    @Test
    void mapsEachDomainExceptionToItsStatus() {
        // Statuses may repeat: UnavailableException and ExecutorBusyException both expect 503, and
        // InvalidStateException expects 500 rather than a 4xx code.
        final Map<AbstractScarException, Integer> expected = Map.of(
                new InvalidArgumentException("c", "m"), 400,
                new NotFoundException("c", "m"), 404,
                new ConflictException("c", "m"), 409,
                new UnauthorisedException("c", "m"), 401,
                new ForbiddenException("c", "m"), 403,
                new InvalidStateException("c", "m"), 500,
                new NotAllowedException("c", "m"), 405,
                new UnavailableException("c", "m"), 503,
                new ExecutorBusyException(), 503);
        final ScarExceptionMapper mapper = new ScarExceptionMapper();
        // Map.of gives no iteration order, so no check here may depend on another entry having run
        // first.
        expected.forEach((exception, status) -> {
            final Response response = mapper.toResponse(exception);
            // The class name labels a failed assertion, which tells which entry broke.
            assertThat(response.getStatus()).as(exception.getClass().getSimpleName()).isEqualTo(status);
            // The cast fails if the entity is anything other than an ApiError, so every mapped
            // response must carry one.
            final ApiError body = (ApiError) response.getEntity();
            assertThat(body.getStatus()).isEqualTo(status);
            assertThat(body.getCode()).isEqualTo(exception.getCode());
            assertThat(body.getMessage()).isEqualTo(exception.getMessage());
        });
    }
}
