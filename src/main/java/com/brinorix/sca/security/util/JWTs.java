/*
 * Helpers for reading and building SCA claims, with one enum constant per claim whose name() is
 * the JWT claim key.
 */
package com.brinorix.sca.security.util;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.brinorix.sca.security.domain.SCAClaim;
import com.brinorix.sca.util.java.Optionals;

import java.util.Optional;

public final class JWTs {

    private JWTs() {
        throw new AssertionError();
    }

    public enum SCAClaimType {
        id,
        type,
        name,
        email;

        /**
         * A null jwt throws IllegalArgumentException.
         */
        public Claim getClaim(DecodedJWT jwt) {
            return Optional.ofNullable(jwt)
                    .map(t -> t.getClaim(name()))
                    .orElseThrow(IllegalArgumentException::new);
        }

        public String claimAsString(DecodedJWT jwt) {
            return getClaim(jwt).asString();
        }

        /**
         * Builds a claim keyed by this constant's name, and rejects a value for which
         * Optionals.ofEmptyString yields an empty Optional.
         */
        public SCAClaim value(String value) {
            return new SCAClaim(
                    name(),
                    Optionals.ofEmptyString(value)
                            .orElseThrow(IllegalArgumentException::new));
        }
    }
}
