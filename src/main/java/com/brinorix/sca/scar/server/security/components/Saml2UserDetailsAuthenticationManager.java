/*
 * Authenticates SAML 2 responses and attaches an application user to the result. The OpenSAML
 * provider validates the incoming token first. The email attribute of the asserted principal is
 * then looked up through UserDao, and when no user matches, one is saved with the default role
 * inside a transaction. The resulting UserDetails and the original SAML authentication are
 * combined into a Saml2WithUserDetailsAuthentication.
 */
package com.brinorix.sca.scar.server.security.components;

import com.brinorix.sca.scar.server.security.core.Saml2WithUserDetailsAuthentication;
import com.brinorix.sca.scar.server.security.core.UserDetailsImpl;
import com.brinorix.sca.scar.server.security.utils.AuthorityUtils;
import com.brinorix.sca.scar.server.user.dao.UserDao;
import com.brinorix.sca.scar.server.user.dao.UserRoleDao;
import com.brinorix.sca.scar.server.user.domain.FullUserVertex;
import com.brinorix.sca.scar.server.user.domain.UserRoleType;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;
import com.brinorix.sca.scar.server.user.domain.UserVertex;
import com.brinorix.sca.scar.server.user.structure.UserClassDefinition;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.saml2.provider.service.authentication.OpenSamlAuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;

public class Saml2UserDetailsAuthenticationManager implements AuthenticationManager {

    private final UserDao userDao;
    private final UserRoleDao userRoleDao;
    /**
     * Built with default settings in the constructor; one instance is held per manager.
     */
    private final OpenSamlAuthenticationProvider openSamlAuthProvider;

    public Saml2UserDetailsAuthenticationManager(UserDao userDao, UserRoleDao userRoleDao) {

        this.userDao = userDao;
        this.userRoleDao = userRoleDao;
        this.openSamlAuthProvider = new OpenSamlAuthenticationProvider();
    }



    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {

        // Any AuthenticationException from the provider propagates unchanged. The casts rely on
        // the provider returning a Saml2Authentication whose principal is a
        // Saml2AuthenticatedPrincipal.
        final Saml2Authentication saml2AuthenticationResult = (Saml2Authentication) openSamlAuthProvider.authenticate(authentication);

        final Saml2AuthenticatedPrincipal principal = (Saml2AuthenticatedPrincipal) saml2AuthenticationResult.getPrincipal();

        // Only the first value of this claim is read. A missing claim is rejected before any
        // lookup, so no user is ever created without an email.
        final String email = principal.getFirstAttribute("http://schemas.brinorix.com/ws/2023/06/scar/identity/claims/email");
        if (email == null) {
            throw new BadCredentialsException("SAML assertion does not contain an email attribute");
        }

        // Unknown users are created on the fly with the default role
        final UserDetails userDetails = userDao.findFullUserByEmail(email)
                .map(u -> new UserDetailsImpl(u, AuthorityUtils.getUserAuthorities(u.getUserRole())))
                .orElseGet(() -> {
                    final FullUserVertex fullUser = generateDefaultUser(email);
                    return new UserDetailsImpl(fullUser, AuthorityUtils.getUserAuthorities(fullUser.getUserRole()));
                });

        return new Saml2WithUserDetailsAuthentication(saml2AuthenticationResult, userDetails);
    }

    /**
     * Creates an enabled, non-owner user that has only an email set, and links it to the first
     * role of type DEFAULT. If no such role exists, InternalAuthenticationServiceException is
     * thrown before anything is saved.
     */
    private FullUserVertex generateDefaultUser(String email) {

        final UserRoleVertex userRole = this.userRoleDao.findByType(UserRoleType.DEFAULT).stream().findFirst()
                .orElseThrow(() -> new InternalAuthenticationServiceException("Unable to retrieve default user role"));

        UserVertex user = new UserVertex();
        user.setEmail(email);
        user.setEnabled(true);
        user.setOwner(false);

        // Saving the user and creating the ERole edge to the role share the single session passed
        // in by getWithTransaction.
        return this.userDao.getWithTransaction(session -> {

            final UserVertex savedUser = this.userDao.save(user, session);
            this.userDao.link(savedUser, userRole, UserClassDefinition.E.ERole, session);

            return new FullUserVertex(user, userRole);
        });
    }
}
