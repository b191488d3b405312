/*
 * Turns a user role into Spring Security authorities: one ROLE_-prefixed authority for the role's
 * id, followed by one authority per permission of that role.
 */
package com.brinorix.sca.scar.server.security.utils;

import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class AuthorityUtils {
    /**
     * Throwing here blocks instantiation even through reflection; the class only offers static
     * methods.
     */
    private AuthorityUtils() {
        throw new AssertionError();
    }

    public static Collection<? extends GrantedAuthority> getUserAuthorities(UserRoleVertex role) {
        final List<String> privileges = new ArrayList<>();
        // For example, a role with id "admin" and two permissions yields "ROLE_admin" followed by
        // the two permission names, three authorities in that order.
        privileges.add("ROLE_" + role.getId());
        privileges.addAll(
                role.getPermissions().stream()
                        .map(UserPermission::valueOfName)
                        .map(UserPermission::getName)
                        .collect(Collectors.toList())
        );
        return getGrantedAuthorities(privileges);
    }

    private static Collection<? extends GrantedAuthority> getGrantedAuthorities(List<String> privileges) {
        final List<GrantedAuthority> authorities = new ArrayList<>();
        for (final String privilege : privileges) {
            authorities.add(new SimpleGrantedAuthority(privilege));
        }
        return authorities;
    }
}
