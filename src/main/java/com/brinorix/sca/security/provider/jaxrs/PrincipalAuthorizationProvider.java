/*
 * Enforces the user types listed in @Secured.type: a request passes only when the security context
 * holds an SCAUserPrincipal whose type is in that list, and otherwise fails with
 * ForbiddenException. Priority 2000 places it after the token filters at 1000 and 1001. Those
 * filters check the bearer token and put the decoded principal on the request.
 */
package com.brinorix.sca.security.provider.jaxrs;

import com.brinorix.sca.security.annotation.jaxrs.Secured;
import com.brinorix.sca.security.domain.SCAUserPrincipal;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Secured
@Provider
@Priority(2000)
public class PrincipalAuthorizationProvider extends AbstractTokenProvider {
    
    private final static org.slf4j.Logger LOGGER = LoggerFactory.getLogger(PrincipalAuthorizationProvider.class);
    
    @Context
    private ResourceInfo resourceInfo;
    
    @Override
    public void filter(ContainerRequestContext requestContext) {
        
        Secured secured = getSecuredAnnotation(resourceInfo);
        
        // An empty type list means there is no user-type restriction, so the request passes
        // untouched.
        if (secured.type().length == 0) return;

        // A missing context, a principal of another class such as the raw token principal, or a
        // type outside the list all end in ForbiddenException.
        Optional.ofNullable(requestContext.getSecurityContext())
                .map(SecurityContext::getUserPrincipal)
                .filter(SCAUserPrincipal.class::isInstance)
                .map(SCAUserPrincipal.class::cast)
                .filter(this::valid)
                .orElseThrow(ForbiddenException::new);
    }

    private boolean valid(SCAUserPrincipal scaUserPrincipal) {

        List<String> authorized = Arrays.asList(getSecuredAnnotation(resourceInfo).type());

        Optional.of(LOGGER)
                .filter(Logger::isDebugEnabled)
                .ifPresent(l -> l.debug(String.format("valid user type authorization %s in %s", scaUserPrincipal.getType(), authorized.stream().collect(Collectors.joining(" ")))));
        
        if (authorized.isEmpty()) return true;

        // Exact, case-sensitive match: type "admin" passes for type={"admin","user"}, but "Admin"
        // does not.
        return authorized.contains(scaUserPrincipal.getType());
    }
}
