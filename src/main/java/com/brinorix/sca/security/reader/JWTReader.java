/*
 * Decodes a JWT without checking its signature and copies its id, name, email and type claims,
 * plus the raw token, into an SCAUserPrincipal.
 */
package com.brinorix.sca.security.reader;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.brinorix.sca.security.domain.SCAUserPrincipal;
import com.brinorix.sca.security.util.JWTs;

public class JWTReader implements TokenReader {

    @Override
    public SCAUserPrincipal read(String token) {
        // A malformed token makes JWT.decode throw JWTDecodeException.
        return build(JWT.decode(token));
    }

    private SCAUserPrincipal build(DecodedJWT jwt) {
        return new SCAUserPrincipal(
                JWTs.SCAClaimType.id.claimAsString(jwt),
                JWTs.SCAClaimType.name.claimAsString(jwt),
                JWTs.SCAClaimType.email.claimAsString(jwt),
                JWTs.SCAClaimType.type.claimAsString(jwt),
                jwt.getToken());
    }
}
