/*
 * Holds an access JWT and a renewal JWT, and reports each as expired by decoding it and comparing
 * its exp claim against now plus a five-minute margin.
 */
package com.brinorix.sca.scar.server.sam.domain;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.Instant;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Getter
public class SamAuthTokens {

    /**
     * In milliseconds, added to the current time as the expiry margin.
     */
    private static final Integer FIVE_MINUTES = 5 * 60 * 1000;

    private String accessToken;

    private String renewalToken;

    public boolean isAccessTokenExpired() {
        return !isTokenValid(accessToken);
    }

    public boolean isRenewalTokenExpired() {
        return !isTokenValid(renewalToken);
    }

    /**
     * Blank, undecodable or exp-less tokens count as invalid; for example, a token expiring in
     * four minutes already reads as expired.
     */
    private static boolean isTokenValid(String token) {
        if (StringUtils.isBlank(token)) {
            return false;
        }

        try {
            DecodedJWT decoded = JWT.decode(token);
            final Date expiresAt = decoded.getExpiresAt();

            // a token expiring in less than 5 minutes is not considered valid
            return expiresAt != null && expiresAt.toInstant().isAfter(Instant.now().plusMillis(FIVE_MINUTES));
        } catch (JWTDecodeException ex) {
            return false;
        }
    }
}
