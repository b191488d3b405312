/*
 * Builds SamAccountService on mocked authentication and account requesters, with properties that
 * hold the account id, email and secret key. The service reads and writes tokens and the link
 * status in the static SamLinkContext, so each step first puts tokens there and then checks what
 * getValidAccessToken returns. The link tests chain mocked responses for sign-in, account details
 * and SBOM identity, and check both the InvalidSamAccountException code and that the link status
 * never reaches CONNECTED.
 */
package com.brinorix.sca.scar.server.sam.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.sam.configuration.SamAccountCredentials;
import com.brinorix.sca.scar.server.sam.domain.SamAuthTokens;
import com.brinorix.sca.scar.server.sam.domain.SamLinkStatus;
import com.brinorix.sca.scar.server.sam.exception.InvalidSamAccountException;
import com.brinorix.sca.scar.server.sam.exception.UnexpectedSamException;
import com.brinorix.sca.scar.server.sam.handler.SamLinkContext;
import com.brinorix.sca.scar.server.sam.model.response.SamAccountDetailsResponse;
import com.brinorix.sca.scar.server.sam.model.response.SamAuthTokensResponse;
import com.brinorix.sca.scar.server.sam.model.response.SamSbomIdentityResponse;
import com.brinorix.sca.scar.server.sam.requester.SamAccountRequester;
import com.brinorix.sca.scar.server.sam.requester.SamAuthenticationRequester;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

/** The SAM link rules: when the access token is reused, renewed or signed in again, and the licence check refusing a link. */
class SamAccountServiceTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets fresh mocks.
     */
    final SamAuthenticationRequester auth = mock(SamAuthenticationRequester.class);
    final SamAccountRequester accounts = mock(SamAccountRequester.class);
    final SamAccountService service = new SamAccountService(properties(), auth, accounts, null);

    @Test
    void accessTokenIsReusedThenRenewedThenSignedInAgain() {
        // Sixty minutes is outside the 15-minute window, so the token is returned as it is and the
        // authentication mock is never called.
        final String valid = token(60);
        SamLinkContext.updateAuthTokens(new SamAuthTokens(valid, token(60)));
        assertThat(service.getValidAccessToken().block()).isEqualTo(valid);
        verifyNoInteractions(auth);

        // an access token ending within 15 minutes is renewed with the renewal token
        final String renewal = token(60), renewed = token(61);
        SamLinkContext.updateAuthTokens(new SamAuthTokens(token(10), renewal));
        when(auth.renew(renewal)).thenReturn(Mono.just(tokens(renewed)));
        assertThat(service.getValidAccessToken().block()).isEqualTo(renewed);
        // The renewed token is also written back into the shared link context.
        assertThat(SamLinkContext.get().getAuthTokens().getAccessToken()).isEqualTo(renewed);

        // a renewal token ending within 15 minutes too: sign-in again with the configured secret key
        final String signedIn = token(62);
        // Both tokens end within 10 minutes, so renewal is skipped and the service signs in with
        // the secret key from properties().
        SamLinkContext.updateAuthTokens(new SamAuthTokens(token(10), token(10)));
        when(auth.signInWithSecret("secret-key")).thenReturn(Mono.just(tokens(signedIn)));
        assertThat(service.getValidAccessToken().block()).isEqualTo(signedIn);
    }

    @Test
    void licenceCheckRefusesTheLink() {
        // The account is both disabled and expired, yet the code returned is the disabled one, so
        // status is checked before expiry.
        when(auth.signInWithPassword("owner@example.com", "pw")).thenReturn(Mono.just(tokens(token(60))));
        when(accounts.getAccountDetails("acc")).thenReturn(Mono.just(details("DISABLE")));
        final SamSbomIdentityResponse ended = new SamSbomIdentityResponse();
        ended.setExpiryDate(Date.from(Instant.now().minus(1, ChronoUnit.DAYS)));
        when(accounts.getAccountSBomIdentity("acc")).thenReturn(Mono.just(ended));
        assertRefused("sam_account_disabled");

        // With the status ENABLE, the expiry date of yesterday now decides the refusal.
        when(accounts.getAccountDetails("acc")).thenReturn(Mono.just(details("ENABLE")));
        assertRefused("sam_account_expired");

        // A 404 from the identity call comes out as UnexpectedSamException, not as a refusal code.
        when(accounts.getAccountSBomIdentity("acc")).thenReturn(Mono.error(WebClientResponseException.create(404, "Not Found", null, null, null)));
        assertThatThrownBy(() -> service.linkExistingSamAccount("owner@example.com", "pw")).isInstanceOf(UnexpectedSamException.class);
        assertThat(SamLinkContext.get().getLinkStatus()).isNotEqualTo(SamLinkStatus.CONNECTED);
    }

    /**
     * Checks the refusal code and that the link status was never set to CONNECTED.
     */
    private void assertRefused(final String code) {
        assertThatThrownBy(() -> service.linkExistingSamAccount("owner@example.com", "pw"))
                .isInstanceOfSatisfying(InvalidSamAccountException.class, e -> assertThat(e.getCode()).isEqualTo(code));
        assertThat(SamLinkContext.get().getLinkStatus()).isNotEqualTo(SamLinkStatus.CONNECTED);
    }

    /**
     * The account id acc matches the id returned by every mocked response.
     */
    private static ScarServerProperties properties() {
        final ScarServerProperties properties = new ScarServerProperties();
        properties.setSamUser(new SamAccountCredentials("acc", "owner@example.com", "secret-key"));
        return properties;
    }

    /**
     * A JWT carrying only an expiry set the given number of minutes from now; that expiry is what
     * the service looks at.
     */
    private static String token(final long minutes) {
        return JWT.create().withExpiresAt(Date.from(Instant.now().plus(minutes, ChronoUnit.MINUTES))).sign(Algorithm.HMAC256("t"));
    }

    private static SamAuthTokensResponse tokens(final String access) {
        final SamAuthTokensResponse tokens = new SamAuthTokensResponse();
        tokens.setAccountId("acc");
        tokens.setAccessToken(access);
        // A renewal token that ends in 120 minutes, well outside the 15-minute window.
        tokens.setRenewalToken(token(120));
        return tokens;
    }

    private static SamAccountDetailsResponse details(final String status) {
        final SamAccountDetailsResponse details = new SamAccountDetailsResponse();
        details.setAccountId("acc");
        details.setEmail("owner@example.com");
        details.setStatus(status);
        return details;
    }
}
