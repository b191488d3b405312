/*
 * Issues and renews pairs of signed JWTs. generate signs an access token and a renew token from
 * the same claims and the same issue instant; they differ only in lifetime and in the boolean
 * renew claim. renew first checks a renew token against the configured algorithm and issuer and
 * requires that claim. It then strips the standard claims, lets the caller's predicate accept or
 * refuse the rest, and hands them back to generate for a fresh pair. The algorithm is built once
 * in the constructor and shared by signing and verifying, so only tokens signed with the same
 * secret can be renewed.
 */
package com.brinorix.sca.security.generator;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.RegisteredClaims;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.brinorix.sca.security.configuration.SCASecurityConfiguration;
import com.brinorix.sca.security.domain.SCAClaim;
import com.brinorix.sca.security.exception.SCATokenExpiredException;
import com.brinorix.sca.security.exception.SCATokenVerificationException;
import com.brinorix.sca.security.provider.AlgorithmProvider;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Signs HMAC512 JWTs (issuer, issued-at, expiry and the given claims), as {@code JWTValidator} and {@code JWTReader} expect them.
 * The renew token also carries {@link #RENEW_CLAIM}, so it is refused as an access token and only it is renewed.
 */
public class JWTGenerator implements TokenGenerator {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(JWTGenerator.class);

    /**
     * Set to true on renew tokens alone; verify demands it, so passing an access token to renew
     * fails with a verification error.
     */
    public static final String RENEW_CLAIM = "renew";

    /**
     * renew drops these so the new pair gets fresh iss, iat and exp from sign instead of copying
     * the old ones.
     */
    private static final Set<String> REGISTERED_CLAIMS = Set.of(
            RegisteredClaims.ISSUER, RegisteredClaims.SUBJECT, RegisteredClaims.AUDIENCE, RegisteredClaims.EXPIRES_AT,
            RegisteredClaims.NOT_BEFORE, RegisteredClaims.ISSUED_AT, RegisteredClaims.JWT_ID);

    private final SCASecurityConfiguration.TokenConfiguration tokenConfiguration;
    /**
     * One instance signs in sign and checks in verify; a generator built on another secret makes
     * tokens this one rejects.
     */
    private final Algorithm algorithm;

    public JWTGenerator(SCASecurityConfiguration.TokenConfiguration tokenConfiguration,
                        AlgorithmProvider<String> algorithm) {
        this.tokenConfiguration = tokenConfiguration;
        this.algorithm = algorithm.apply(tokenConfiguration.getSecret());
    }

    @Override
    public SCAToken generate(SCAClaim... claims) {
        // A null varargs array, as from generate((SCAClaim[]) null), becomes an empty list, so the
        // tokens carry only iss, iat, exp and, on the renew token, renew.
        final List<SCAClaim> scaClaims = Optional.ofNullable(claims).map(Arrays::asList).orElseGet(List::of);
        // Both tokens share this iat; with, say, a 15-minute access and 1-hour renew expiration,
        // they expire at now+15m and now+1h.
        final Instant now = Instant.now();
        return new SCAToken(
                sign(scaClaims, now, tokenConfiguration.getAccessExpiration(), false),
                sign(scaClaims, now, tokenConfiguration.getRenewExpiration(), true));
    }

    @Override
    public SCAToken renew(String renewToken, Predicate<List<SCAClaim>> claimVerifier) {
        // On an expired or invalid token an exception is thrown here, so the verifier never sees
        // its claims.
        final DecodedJWT jwt = verify(renewToken);
        final List<SCAClaim> claims = jwt.getClaims().entrySet().stream()
                .filter(e -> !REGISTERED_CLAIMS.contains(e.getKey()))
                .filter(e -> e.getValue().asString() != null)
                .map(e -> new SCAClaim(e.getKey(), e.getValue().asString()))
                .collect(Collectors.toList());

        // A refused claim list gives the same exception as a bad signature, so callers can't tell
        // the two apart.
        if (!claimVerifier.test(claims)) {
            LOGGER.warn("token claims refused");
            throw new SCATokenVerificationException();
        }
        // The pair is signed anew at this moment, so both lifetimes restart from the renewal.
        return generate(claims.toArray(new SCAClaim[0]));
    }

    private String sign(List<SCAClaim> claims, Instant now, Duration expiration, boolean renew) {
        // A negative expiration yields an expiry before the issue time, a token already expired
        // when made.
        final JWTCreator.Builder builder = JWT.create()
                .withIssuer(tokenConfiguration.getIssuer())
                .withIssuedAt(now)
                .withExpiresAt(now.plus(expiration));
        claims.forEach(claim -> builder.withClaim(claim.getName(), claim.getValue()));
        if (renew) {
            builder.withClaim(RENEW_CLAIM, true);
        }
        return builder.sign(algorithm);
    }

    private DecodedJWT verify(String token) {
        try {
            return JWT.require(algorithm)
                    .withIssuer(tokenConfiguration.getIssuer())
                    .withClaim(RENEW_CLAIM, true)
                    .build().verify(token);
        } catch (final TokenExpiredException expiredException) {
            LOGGER.warn("token expired");
            throw new SCATokenExpiredException();
        } catch (final JWTVerificationException verificationException) {
            LOGGER.error("token unverified", verificationException);
            throw new SCATokenVerificationException();
        }
    }
}
