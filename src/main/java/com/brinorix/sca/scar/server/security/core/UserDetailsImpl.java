/*
 * Adapts a stored user record to Spring Security's UserDetails contract, so the framework's login
 * check can read its email, password hash, enabled flag and authorities.
 */
package com.brinorix.sca.scar.server.security.core;

import com.brinorix.sca.scar.server.user.domain.FullUserVertex;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Spring Security view of a stored user: the email is the user name, the password is the stored BCrypt hash.
 */
public class UserDetailsImpl implements UserDetails {

    private final FullUserVertex user;
    private final Collection<? extends GrantedAuthority> authorities;

    /**
     * The authorities are kept as given; the user details service builds them from the user's
     * role.
     */
    public UserDetailsImpl(FullUserVertex user, Collection<? extends GrantedAuthority> authorities) {
        this.user = user;
        this.authorities = authorities;
    }

    public FullUserVertex getUser() {
        return user;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getEmail();
    }

    /**
     * Expiry, lock and credential expiry are never checked for stored users, so only isEnabled can
     * refuse a user whose password matches.
     */
    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    /**
     * Read from the wrapped record on each call.
     */
    @Override
    public boolean isEnabled() {
        return user.isEnabled();
    }
}
