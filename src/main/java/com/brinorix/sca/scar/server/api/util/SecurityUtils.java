/*
 * Reads the current user from the Spring Security context. getCurrentPrincipal yields a
 * UserDetailsImpl or null. getLoggedInUser turns that principal into a FullUserView, and
 * checkPermission compares its authority names with a permission.
 */
package com.brinorix.sca.scar.server.api.util;

import com.brinorix.sca.scar.server.security.core.UserDetailsImpl;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.user.model.FullUserView;
import com.brinorix.sca.scar.server.user.transformer.UserTransformer;
import com.brinorix.sca.util.java.Args;

import java.util.Optional;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityUtils {

    private SecurityUtils() {
        throw new AssertionError();
    }

    /**
     * Returns null rather than throwing when there is no context, no authentication or a principal
     * of another type. It also returns null when getUser or UserTransformer.full returns null.
     */
    public static FullUserView getLoggedInUser() {
        return Optional.ofNullable(getCurrentPrincipal())
                .map(UserDetailsImpl::getUser)
                .map(UserTransformer::full)
                .orElse(null);
    }

    /**
     * A missing principal, or null authorities, is treated as a server error (500). A present
     * principal without the authority gets 403. A match needs the authority string to equal
     * permission.getName() exactly, and the method returns normally once one is found.
     */
    public static void checkPermission(final UserPermission permission) {
        Args.notNull(permission);
        Optional.ofNullable(getCurrentPrincipal())
                .map(UserDetailsImpl::getAuthorities)
                .orElseThrow(InternalServerErrorException::new)
                .stream()
                .map(GrantedAuthority::getAuthority)
                .filter(auth -> auth.equals(permission.getName()))
                .findAny()
                .orElseThrow(ForbiddenException::new);
    }

    /**
     * Each null along context, authentication and principal returns null, as does a principal that
     * is not a UserDetailsImpl.
     */
    private static UserDetailsImpl getCurrentPrincipal() {
        final SecurityContext securityContext = SecurityContextHolder.getContext();
        if (securityContext == null) {
            return null;
        }
        final Authentication auth = securityContext.getAuthentication();
        if (auth == null) {
            return null;
        }
        final Object principal = auth.getPrincipal();
        if (principal instanceof UserDetailsImpl) {
            return (UserDetailsImpl) principal;
        } else {
            return null;
        }
    }


}
