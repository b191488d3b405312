/*
 * Authenticates a request from its Authorization bearer token before the other @Secured filters,
 * which run at priorities 1001 and 2000. The configured validation mode decides whether the
 * TokenValidator checks the token. Either way the token is then wrapped in an SCATokenPrincipal on
 * a new security context for TokenPrincipalProvider to decode. Expired tokens are answered with
 * WebTokenExpiredException and all other failures with NotAuthorizedException.
 */
package com.brinorix.sca.security.provider.jaxrs;

import com.brinorix.sca.security.annotation.jaxrs.Secured;
import com.brinorix.sca.security.configuration.SCASecurityConfiguration;
import com.brinorix.sca.security.domain.SCASecurityContext;
import com.brinorix.sca.security.domain.SCATokenPrincipal;
import com.brinorix.sca.security.exception.SCATokenExpiredException;
import com.brinorix.sca.security.exception.jaxrs.WebTokenExpiredException;
import com.brinorix.sca.security.util.Headers;
import com.brinorix.sca.security.validator.TokenValidator;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.Base64;
import java.util.Optional;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;

@Secured
@Provider
@Priority(1000)
public class TokenValidationProvider extends AbstractTokenProvider {

    private final static Logger LOGGER = SCALoggerFactory.getLogger(TokenValidationProvider.class);
    private final SCASecurityConfiguration.TokenServerConfiguration tokenServerConfiguration;
    private final TokenValidator validator;

    @Context
    private ResourceInfo resourceInfo;

    @Inject
    public TokenValidationProvider(SCASecurityConfiguration securityConfiguration,
                                   TokenValidator validator) {

        // Resolved once here: a null configuration, token section or server section makes
        // construction fail with the error from Suppliers.illegalConfiguration.
        tokenServerConfiguration = Optional.ofNullable(securityConfiguration)
                .map(SCASecurityConfiguration::getToken)
                .map(SCASecurityConfiguration.TokenConfiguration::getServer)
                .orElseThrow(Suppliers.illegalConfiguration("token server configuration is mandatory"));

        this.validator = validator;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {

        try {
            // "Bearer abc.def" yields "abc.def"; a missing header, or one without the prefix,
            // throws here and is rewrapped by the Throwable catch.
            String token = Headers.extractBearer(() -> Optional.ofNullable(requestContext.getHeaderString("Authorization")))
                    .orElseThrow(() -> new NotAuthorizedException("No Bearer token"));

            // An unset validation mode falls back to ALWAYS.
            SCASecurityConfiguration.TokenServerConfiguration.ValidationType validationType = Optional.of(tokenServerConfiguration)
                    .map(SCASecurityConfiguration.TokenServerConfiguration::getValidation)
                    .orElse(SCASecurityConfiguration.TokenServerConfiguration.ValidationType.ALWAYS);

            switch (validationType) {
                case NEVER:
                    LOGGER.debug("Never validate token");
                    break;
                case NOT_VERIFIED:
                    LOGGER.debug("Validate token if is not verified");
                    // Validation is skipped only when the sca-verified header matches; otherwise
                    // the token is validated as in ALWAYS.
                    if (isVerified(requestContext)) {
                        LOGGER.debug("token is verified");
                        break;
                    }
                    valid(token);
                    break;
                case ALWAYS:
                    LOGGER.debug("Always validate token");
                    valid(token);
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            // Reached in all three modes, so under NEVER an unchecked token is still installed as
            // the principal for the later filters.
            requestContext.setSecurityContext(
                    new SCASecurityContext(new SCATokenPrincipal(token), requestContext.getSecurityContext()));
        }
        catch (SCATokenExpiredException expiredException) {
            // This catch must come before the Throwable one so that expired tokens get their own
            // response instead of a plain 401.
            LOGGER.warn("fail to valid token", expiredException);
            throw new WebTokenExpiredException();
        }
        catch (Throwable exception) {
            // Any other failure, including the missing bearer token and validator errors, becomes
            // NotAuthorizedException.
            LOGGER.warn("fail to valid token", exception);
            throw new NotAuthorizedException(exception);
        }
    }

    private void valid(String token) {

        LOGGER.debug("validate token execution");
        // The validator reports a bad token by throwing; only an SCATokenExpiredException reaches
        // the expired branch.
        validator.valid(token);
    }


    /**
     * Compares the header with the Base64 of getValidator() bytes in the platform default charset;
     * a null context or a missing header gives false.
     */
    private boolean isVerified(ContainerRequestContext requestContext) {

        // the verification header must carry the Base64 form of the configured validator
        return Optional.ofNullable(requestContext)
                .map(r -> r.getHeaderString(Headers.VERIFICATION))
                .filter(Base64.getEncoder()
                        .encodeToString(tokenServerConfiguration.getValidator().getBytes())::equals)
                .isPresent();
    }
}
