/*
 * Registers the authentication settings bound from sca.authentication and, when the auth0 JWT
 * library is present, JWT token generator, reader and validator beans. It loads only under
 * ConditionalAuthentication and is ordered after SCAAutoConfiguration. The nested SetupJWT reads
 * the token section once in its constructor and hands that same object to the generator and the
 * validator, which also share one AlgorithmProvider bean. Each JWT bean backs off when the
 * application already defines a bean of its type.
 */
package com.brinorix.sca.starter.autoconfiguration;

import com.auth0.jwt.algorithms.Algorithm;
import com.brinorix.sca.security.SecurityPackage;
import com.brinorix.sca.security.configuration.SCASecurityConfiguration;
import com.brinorix.sca.security.generator.JWTGenerator;
import com.brinorix.sca.security.generator.TokenGenerator;
import com.brinorix.sca.security.provider.AlgorithmProvider;
import com.brinorix.sca.security.reader.JWTReader;
import com.brinorix.sca.security.reader.TokenReader;
import com.brinorix.sca.security.validator.JWTValidator;
import com.brinorix.sca.security.validator.TokenValidator;
import com.brinorix.sca.starter.annotation.ConditionalAuthentication;
import com.brinorix.sca.util.java.exception.IllegalConfigurationException;

import java.util.Optional;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(SCAAutoConfiguration.class)
@ConditionalAuthentication
@ConditionalOnClass(SecurityPackage.class)
public class SCAAuthenticationAutoConfiguration {

    @Bean
    @ConfigurationProperties(prefix = "sca.authentication")
    public SCASecurityConfiguration scaSecurityConfiguration() {
        return new SCASecurityConfiguration();
    }


    @Configuration
    @ConditionalOnClass(Algorithm.class)
    public static class SetupJWT {
        /**
         * Token section of the security settings; the constructor throws
         * IllegalConfigurationException when the settings bean or its token section is null, which
         * aborts context startup.
         */
        private final SCASecurityConfiguration.TokenConfiguration tokenConfiguration;

        public SetupJWT(SCASecurityConfiguration securityConfiguration) {
            tokenConfiguration = Optional.ofNullable(securityConfiguration)
                    .map(SCASecurityConfiguration::getToken)
                    .orElseThrow(IllegalConfigurationException::new);
        }


        @Bean
        @ConditionalOnMissingBean
        public TokenGenerator jwtGenerator(AlgorithmProvider<String> algorithmProvider) {
            return new JWTGenerator(tokenConfiguration, algorithmProvider);
        }

        /**
         * Supplies AlgorithmProvider.defaultProvider only when no other AlgorithmProvider<String>
         * bean exists, so declaring one swaps the algorithm for both the generator and the
         * validator.
         */
        @Bean
        @ConditionalOnMissingBean
        public AlgorithmProvider<String> defaultAlgorithmProvider() {
            return AlgorithmProvider.defaultProvider;
        }

        @Bean
        @ConditionalOnMissingBean
        public TokenReader jwtTokenReader() {
            return new JWTReader();
        }


        /**
         * Built from the same token configuration and algorithm provider as jwtGenerator.
         */
        @Bean
        @ConditionalOnMissingBean
        public TokenValidator jwtValidator(AlgorithmProvider<String> algorithmProvider) {
            return new JWTValidator(tokenConfiguration, algorithmProvider);
        }

    }

}
