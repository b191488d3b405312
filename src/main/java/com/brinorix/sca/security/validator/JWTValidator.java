/*
 * Verifies signed tokens against a configured issuer and signing algorithm, and turns library
 * failures into the application's own exceptions. The constructor builds the algorithm once from
 * the configured secret. valid calls validJWT, which builds a verifier on each call, logs any
 * failure and rethrows it as an SCA exception, and then rejects tokens that carry the renew claim.
 */
package com.brinorix.sca.security.validator;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.brinorix.sca.security.configuration.SCASecurityConfiguration;
import com.brinorix.sca.security.exception.SCATokenExpiredException;
import com.brinorix.sca.security.exception.SCATokenVerificationException;
import com.brinorix.sca.security.generator.JWTGenerator;
import com.brinorix.sca.security.provider.AlgorithmProvider;

import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTValidator implements TokenValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(JWTValidator.class);


    private final String issuer;
    private final Algorithm algorithm;

    public JWTValidator(SCASecurityConfiguration.TokenConfiguration tokenConfiguration,
                        AlgorithmProvider<String> algorithm) {
        this.issuer = tokenConfiguration.getIssuer();
        this.algorithm = algorithm.apply(tokenConfiguration.getSecret());
    }

    @Override
    public void valid(String token) throws SCATokenVerificationException {
        // A token that passes every check but carries the renew claim is still rejected, whatever
        // that claim's value.
        if (!validJWT(token).getClaim(JWTGenerator.RENEW_CLAIM).isMissing()) {
            throw new SCATokenVerificationException();
        }
    }

    private DecodedJWT validJWT(String token) {
        try {
            // verify checks the signature, the issuer claim against the configured issuer and, in
            // the library, time claims such as expiry.
            return JWT.require(algorithm)
                    .withIssuer(issuer)
                    .build().verify(token);

        } catch (final TokenExpiredException expiredException) {
            // Expiry is only a warning; the stack trace is written at debug level alone.
            logWarn("token expired", expiredException);

            throw new SCATokenExpiredException();
        } catch (final SignatureVerificationException signatureVerificationException) {
            logError("token signature is invalid", signatureVerificationException);

            throw new SCASignatureVerificationException();
        } catch (final JWTVerificationException verificationException) {
            logError("token unverified", verificationException);

            throw new SCATokenVerificationException();
        } catch (final Throwable throwable) {
            // This catch-all turns any other failure, runtime errors included, into the generic
            // verification exception, so callers only see SCA exceptions.
            logError("unknown error", throwable);

            throw new SCATokenVerificationException();
        }
    }


    private void logWarn(String message, Throwable t) {
        // The warn call gets only the message, so the throwable reaches the log only through the
        // debug entry in log.
        log(l -> l.warn(message), message, t);
    }

    private void logError(String message, Throwable t) {
        log(l -> l.error(message, t), message, t);
    }

    private void log(Consumer<Logger> always, String message, Throwable t) {
        // always log at least warn or error
        always.accept(LOGGER);

        // When debug is enabled, the message is logged a second time with the throwable attached.
        Optional.of(LOGGER)
                .filter(Logger::isDebugEnabled)
                .ifPresent(l -> l.debug(message, t));
    }
}
