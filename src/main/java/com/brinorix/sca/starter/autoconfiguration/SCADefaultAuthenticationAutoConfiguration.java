/*
 * Fills any authentication beans still missing after SCAAuthenticationAutoConfiguration with
 * placeholders, under ConditionalAuthentication and only with the security package present. Each
 * bean backs off when one of its type already exists, so with the JWT setup active these go
 * unused. The placeholders issue random tokens, read tokens without parsing them, and never
 * validate a token successfully.
 */
package com.brinorix.sca.starter.autoconfiguration;

import com.brinorix.sca.security.SecurityPackage;
import com.brinorix.sca.security.domain.SCAClaim;
import com.brinorix.sca.security.domain.SCAUserPrincipal;
import com.brinorix.sca.security.generator.SCAToken;
import com.brinorix.sca.security.generator.TokenGenerator;
import com.brinorix.sca.security.reader.TokenReader;
import com.brinorix.sca.security.validator.TokenValidator;
import com.brinorix.sca.starter.annotation.ConditionalAuthentication;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(SCAAuthenticationAutoConfiguration.class)
@ConditionalAuthentication
@ConditionalOnClass(SecurityPackage.class)
public class SCADefaultAuthenticationAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public TokenReader defaultTokenReader() {
        return token -> new SCAUserPrincipal(null, null, null, "unknown", token);
    }

    @Bean
    @ConditionalOnMissingBean
    public TokenGenerator defaultTokenGenerator() {
        // Both generate and renew ignore their arguments and return a pair of fresh random UUID
        // strings, so renewal never looks at the old token or the claim verifier.
        return new TokenGenerator() {
            @Override
            public SCAToken generate(SCAClaim... claims) {
                return new SCAToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
            }

            @Override
            public SCAToken renew(String oldAccessToken, Predicate<List<SCAClaim>> claimVerifier) {
                return new SCAToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
            }
        };
    }

    @Bean
    @ConditionalOnMissingBean
    public TokenValidator defaultTokenValidator() {
        // Throws SecurityException for every token, so validation never succeeds with this bean.
        return token -> {
            throw new SecurityException("No token validator is configured");
        };
    }


}
