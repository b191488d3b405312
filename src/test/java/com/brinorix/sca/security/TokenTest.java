/*
 * Drives the starter's authentication auto-configurations through an ApplicationContextRunner with
 * a fixed issuer and secret, a NOT_VERIFIED server validation mode and a validator name.
 * generateAndRenew takes the generator, validator and reader from the context and checks renewal
 * against each refused case: a refused claim list, an access token, a foreign signer and an
 * expired token. validation registers a small resource on the context's ResourceConfig and runs
 * requests in memory through Jersey's ApplicationHandler. It checks the status code for missing,
 * renew, valid, expired and foreign tokens, and for the sca-verified header. other signs tokens
 * with a separate JWTGenerator whose secret and lifetime are chosen per case.
 */
package com.brinorix.sca.security;

import com.brinorix.sca.security.annotation.jaxrs.Secured;
import com.brinorix.sca.security.configuration.SCASecurityConfiguration;
import com.brinorix.sca.security.domain.SCAClaim;
import com.brinorix.sca.security.domain.SCAUserPrincipal;
import com.brinorix.sca.security.exception.SCATokenExpiredException;
import com.brinorix.sca.security.exception.SCATokenVerificationException;
import com.brinorix.sca.security.generator.JWTGenerator;
import com.brinorix.sca.security.generator.SCAToken;
import com.brinorix.sca.security.generator.TokenGenerator;
import com.brinorix.sca.security.provider.AlgorithmProvider;
import com.brinorix.sca.security.reader.TokenReader;
import com.brinorix.sca.security.util.JWTs.SCAClaimType;
import com.brinorix.sca.security.validator.TokenValidator;
import com.brinorix.sca.starter.autoconfiguration.SCAAuthenticationAutoConfiguration;
import com.brinorix.sca.starter.autoconfiguration.SCAAuthenticationJerseyAutoConfiguration;
import com.brinorix.sca.starter.autoconfiguration.SCADefaultAuthenticationAutoConfiguration;

import java.net.URI;
import java.time.Duration;
import java.util.Base64;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

/**
 * The starter's token jobs as its auto-configurations set them up (sca.authentication.*): JWT generation and
 * renewal, and the JAX-RS providers guarding a @Secured resource.
 */
class TokenTest {

    /**
     * The issuer and secret here match other("s3cret", ...), so those tokens pass signature checks
     * and differ only in lifetime. validation() registers its resource on the bare ResourceConfig
     * bean.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class,
                    SCAAuthenticationAutoConfiguration.class, SCADefaultAuthenticationAutoConfiguration.class,
                    SCAAuthenticationJerseyAutoConfiguration.class))
            .withBean(ResourceConfig.class, ResourceConfig::new)
            .withPropertyValues("sca.authentication.enabled=true", "sca.authentication.token.server.enabled=true",
                    "sca.authentication.token.issuer=sam", "sca.authentication.token.secret=s3cret",
                    "sca.authentication.token.server.validation=NOT_VERIFIED",
                    "sca.authentication.token.server.validator=gateway");

    /**
     * Three string claims; renewal must hand back exactly these three.
     */
    private static final SCAClaim[] USER = {SCAClaimType.id.value("42"), SCAClaimType.type.value("user"),
            SCAClaimType.email.value("u@example.com")};

    @Test
    void generateAndRenew() {
        runner.run(context -> {
            final TokenGenerator generator = context.getBean(TokenGenerator.class);
            final SCAToken token = generator.generate(USER);
            // valid is called for its effect; the test goes on only if it returns normally.
            context.getBean(TokenValidator.class).valid(token.getAccessToken());
            final SCAUserPrincipal principal = context.getBean(TokenReader.class).read(token.getAccessToken());
            assertEquals("42", principal.getId());
            assertEquals("user", principal.getType());

            // The predicate sees 3 claims: iss, iat and exp are stripped, and the boolean renew
            // claim yields no string.
            final SCAToken renewed = generator.renew(token.getRenewToken(), claims -> claims.size() == 3);
            assertEquals("u@example.com", context.getBean(TokenReader.class).read(renewed.getAccessToken()).getEmail());
            assertThrows(SCATokenVerificationException.class, () -> generator.renew(token.getRenewToken(), claims -> false));
            // An access token lacks the renew claim, so verification fails.
            assertThrows(SCATokenVerificationException.class, () -> generator.renew(token.getAccessToken(), claims -> true));
            // Same issuer, secret "another": the signature check fails.
            assertThrows(SCATokenVerificationException.class,
                    () -> generator.renew(other("another", Duration.ofHours(1)).getRenewToken(), claims -> true));
            // Right secret, lifetime -5 s: expired at issue, so the expired exception comes rather
            // than the general one.
            assertThrows(SCATokenExpiredException.class,
                    () -> generator.renew(other("s3cret", Duration.ofSeconds(-5)).getRenewToken(), claims -> true));
        });
    }

    @Test
    void validation() {
        runner.run(context -> {
            // The guarded resource is registered, and the Spring context is passed to Jersey under
            // the contextConfig property.
            final ResourceConfig config = context.getBean(ResourceConfig.class)
                    .register(Guarded.class).property("contextConfig", context.getSourceApplicationContext());
            // Requests run in memory through this handler, with no HTTP server.
            final ApplicationHandler handler = new ApplicationHandler(config);
            final SCAToken token = context.getBean(TokenGenerator.class).generate(USER);
            final String access = token.getAccessToken();

            assertEquals(200, call(handler, "open", null, null).getStatus());
            assertEquals(401, call(handler, "user", null, null).getStatus());
            // The renew token is not accepted as an access token.
            assertEquals(401, call(handler, "user", token.getRenewToken(), null).getStatus());
            final ContainerResponse ok = call(handler, "user", access, null);
            assertEquals(200, ok.getStatus());
            // The entity is the principal's email, read from the access token.
            assertEquals("u@example.com", ok.getEntity());
            // A valid user token on a resource secured for type admin gets 403, not 401.
            assertEquals(403, call(handler, "admin", access, null).getStatus());
            // expired: 412 so that clients sign in again
            assertEquals(412, call(handler, "user", other("s3cret", Duration.ofSeconds(-5)).getAccessToken(), null).getStatus());
            // a token of another signer: refused, unless a gateway says it verified it
            final String foreign = other("another", Duration.ofHours(1)).getAccessToken();
            assertEquals(401, call(handler, "user", foreign, null).getStatus());
            assertEquals(401, call(handler, "user", foreign, "wrong").getStatus());
            // The header value is Base64 of "gateway", the name set in
            // sca.authentication.token.server.validator; the plain "wrong" above earns 401.
            final String verified = Base64.getEncoder().encodeToString("gateway".getBytes());
            assertEquals(200, call(handler, "user", foreign, verified).getStatus());
        });
    }

    /**
     * Same issuer as the context, so a failure can only come from the secret or the lifetime; both
     * expirations get the one lifetime.
     */
    private static SCAToken other(String secret, Duration lifetime) {
        final SCASecurityConfiguration.TokenConfiguration configuration = new SCASecurityConfiguration.TokenConfiguration();
        configuration.setIssuer("sam");
        configuration.setSecret(secret);
        configuration.setAccessExpiration(lifetime);
        configuration.setRenewExpiration(lifetime);
        return new JWTGenerator(configuration, AlgorithmProvider.defaultProvider).generate(USER);
    }

    private static ContainerResponse call(ApplicationHandler handler, String path, String token, String verified) throws Exception {
        final ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"), URI.create("http://localhost/t/" + path),
                "GET", mock(SecurityContext.class), new MapPropertiesDelegate(), null);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (verified != null) {
            request.header("sca-verified", verified);
        }
        // apply returns a future; get waits for the response.
        return handler.apply(request).get();
    }

    /**
     * Three endpoints: open needs no token, user needs type user, admin needs type admin.
     */
    @Path("t")
    public static class Guarded {
        @GET
        @Path("open")
        public String open() {
            return "open";
        }

        @GET
        @Path("user")
        @Secured(type = "user")
        public String user(@Context SecurityContext context) {
            // The principal is the one built from the access token; the cast assumes the guard has
            // set an SCAUserPrincipal.
            return ((SCAUserPrincipal) context.getUserPrincipal()).getEmail();
        }

        @GET
        @Path("admin")
        @Secured(type = "admin")
        public String admin() {
            return "admin";
        }
    }
}
