/*
 * Rejects a token whose expiry time is already past by logging a warning and throwing
 * SCATokenExpiredException; JWT.decode only parses the token, so its signature and other claims
 * are not checked here.
 */
package com.brinorix.sca.security.validator;

import com.auth0.jwt.JWT;
import com.brinorix.sca.security.exception.SCATokenExpiredException;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.time.Instant;

import org.slf4j.Logger;

public class JWTOnlyExpirationValidator implements TokenValidator {
    private static final Logger LOGGER = SCALoggerFactory.getLogger(JWTOnlyExpirationValidator.class);

    @Override
    public void valid(String token) {
        if (Instant.now().isAfter(JWT.decode(token).getExpiresAt().toInstant())) {
            LOGGER.warn("token expired");

            throw new SCATokenExpiredException();
        }
    }
}
