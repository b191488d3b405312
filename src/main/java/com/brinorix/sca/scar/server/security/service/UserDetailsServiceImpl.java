/*
 * Looks a user up by email for Spring Security and wraps the found record together with
 * authorities derived from its role.
 */
package com.brinorix.sca.scar.server.security.service;

import com.brinorix.sca.scar.server.security.core.UserDetailsImpl;
import com.brinorix.sca.scar.server.security.utils.AuthorityUtils;
import com.brinorix.sca.scar.server.user.dao.UserDao;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Loads the stored users by email for the MULTI_USER login.
 */
public class UserDetailsServiceImpl implements UserDetailsService {

    private final UserDao userDao;

    public UserDetailsServiceImpl(UserDao userDao) {
        this.userDao = userDao;
    }

    @Override
    public UserDetails loadUserByUsername(String email) throws UsernameNotFoundException {
        // A null or blank email skips the lookup entirely. Both that case and an email with no
        // stored user throw the same UsernameNotFoundException with the same message, so a caller
        // cannot tell them apart. A found user is wrapped with authorities that AuthorityUtils
        // derives from its role.
        return Optional.ofNullable(email)
                .filter(StringUtils::isNotBlank)
                .flatMap(userDao::findFullUserByEmail)
                .map(user -> new UserDetailsImpl(user, AuthorityUtils.getUserAuthorities(user.getUserRole())))
                .orElseThrow(() -> new UsernameNotFoundException("Unknown user"));
    }
}
