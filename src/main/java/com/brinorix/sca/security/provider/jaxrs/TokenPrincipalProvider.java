/*
 * Replaces the raw token principal set by TokenValidationProvider with the user principal that the
 * TokenReader decodes from that token. At priority 1001 it runs right after validation and before
 * PrincipalAuthorizationProvider. It only acts when @Secured asks for the principal or lists user
 * types, which the later filter needs.
 */
package com.brinorix.sca.security.provider.jaxrs;

import com.brinorix.sca.security.annotation.jaxrs.Secured;
import com.brinorix.sca.security.domain.SCASecurityContext;
import com.brinorix.sca.security.domain.SCATokenPrincipal;
import com.brinorix.sca.security.reader.TokenReader;
import com.brinorix.sca.util.java.Predicates;

import java.util.Optional;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Secured
@Provider
@Priority(1001)
public class TokenPrincipalProvider extends AbstractTokenProvider {
    
    private final static Logger LOGGER = LoggerFactory.getLogger(TokenPrincipalProvider.class);

    /**
     * Decodes the token string into an SCAUserPrincipal; supplied through the constructor.
     */
    private final TokenReader tokenReader;

    @Context
    private ResourceInfo resourceInfo;

    @Inject
    public TokenPrincipalProvider(TokenReader tokenReader) {
        this.tokenReader = tokenReader;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {

        try {
            // A null security context counts as a failure and surfaces as NotAuthorizedException
            // through the catch below.
            SecurityContext currentSecurityContext = Optional.ofNullable(requestContext.getSecurityContext())
                    .orElseThrow(IllegalStateException::new);

            Secured secured = getSecuredAnnotation(resourceInfo);
            
            // If the principal is not an SCATokenPrincipal, the context is left as it is and no
            // error is raised.
            Optional.of(currentSecurityContext)
                    .filter(Predicates.wrap(p -> secured.usePrincipal()).or(p -> secured.type().length > 0))
                    .map(SecurityContext::getUserPrincipal)
                    .filter(SCATokenPrincipal.class::isInstance)
                    .map(SCATokenPrincipal.class::cast)
                    .ifPresent(principal ->
                            requestContext.setSecurityContext(
                                    new SCASecurityContext(tokenReader.read(principal.getToken()),
                                            currentSecurityContext)));
        }
        catch (Throwable exception) {
            // Every failure, including reader decode errors and a missing context, is logged and
            // turned into a 401 NotAuthorizedException.
            LOGGER.warn("fail to valid token", exception);
            throw new NotAuthorizedException(exception);
        }
    }
}
