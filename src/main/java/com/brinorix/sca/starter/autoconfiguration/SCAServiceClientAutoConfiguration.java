/*
 * Sets up outgoing SCAWebClient builders when WebClient is on the classpath and
 * sca.service.client.enabled is "true". It is ordered after the discovery configuration so that
 * configuration's load-balancer filter can be picked up. Each builder carries the application name
 * and, when available, the load balancer. With sca.service.client.security.enabled, a nested setup
 * adds a SAMAuthenticationFetcher. When the JWT library and a credential secret-key are also
 * present, an authentication handler and a factory for self-secured clients follow, and a further
 * class can renew the handler's token on a schedule.
 */
package com.brinorix.sca.starter.autoconfiguration;

import com.brinorix.sca.starter.configuration.SCAConfiguration;
import com.brinorix.sca.starter.configuration.service.SCAAuthenticationServiceConfiguration;
import com.brinorix.sca.starter.configuration.service.client.SCAServiceClientConfiguration;
import com.brinorix.sca.starter.security.fetcher.SAMAuthenticationFetcher;
import com.brinorix.sca.starter.security.handler.SAMAuthenticationHandler;
import com.brinorix.sca.starter.spring.client.SCAWebClient;
import com.brinorix.sca.starter.spring.client.WebClients;
import com.brinorix.sca.starter.spring.client.factory.SCAWebClientSelfSecuredFactory;
import com.brinorix.sca.starter.spring.client.filter.SCAAuthenticationFilter;
import com.brinorix.sca.starter.spring.client.filter.SCALoadbalancerFilter;
import com.brinorix.sca.util.java.exception.IllegalConfigurationException;

import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.reactive.function.client.WebClientAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
@ConditionalOnClass(WebClient.class)
@ConditionalOnProperty(
        prefix = "sca.service.client",
        name = "enabled",
        havingValue = "true"
)
@AutoConfigureAfter({
        WebClientAutoConfiguration.class,
        SCAWebClientDiscoveryAutoConfiguration.class
})
public class SCAServiceClientAutoConfiguration {



    // Settings bound from sca.service.client; their security section feeds the fetcher and the
    // handler below.
    @Bean
    @ConfigurationProperties(prefix = "sca.service.client")
    public SCAServiceClientConfiguration scaServiceClientsConfiguration() {
        return new SCAServiceClientConfiguration();
    }


    // Prototype scope means each injection point and each getBean call receives a newly built
    // builder rather than a shared one.
    @Bean
    @Scope("prototype")
    public SCAWebClient.Builder scaWebClientBuilder(
            SCAConfiguration scaConfiguration,
            WebClient.Builder builder,
            ObjectProvider<SCALoadbalancerFilter> loadbalancerFilter) {


        final SCAWebClient.Builder base = SCAWebClient.builder(
                WebClients.setApplicationName(builder, scaConfiguration.getApplication()));

        // getIfAvailable yields null when no SCALoadbalancerFilter bean exists, which empties the
        // Optional and returns the base builder unchanged.
        return Optional.ofNullable(loadbalancerFilter)
                .map(ObjectProvider::getIfAvailable)
                .map(base::addLoadbalancer)
                .orElse(base);
    }



    @Configuration
    @ConditionalOnProperty(
            prefix = "sca.service.client.security",
            name = "enabled",
            havingValue = "true"
    )
    public static class SCASecuritySetup {

        /**
         * Backs off if the application supplies its own fetcher; otherwise it needs the
         * security.authentication section, and a null security or authentication section throws
         * IllegalConfigurationException at startup.
         */
        @Bean
        @ConditionalOnMissingBean(SAMAuthenticationFetcher.class)
        public SAMAuthenticationFetcher samAuthenticationFetcher(
                SCAServiceClientConfiguration serviceClientsConfiguration,
                SCAWebClient.Builder builder) {

            final SCAAuthenticationServiceConfiguration configuration = Optional.of(serviceClientsConfiguration)
                    .map(SCAServiceClientConfiguration::getSecurity)
                    .map(SCAServiceClientConfiguration.SCASecurityConfiguration::getAuthentication)
                    .orElseThrow(IllegalConfigurationException::new);

            return new SAMAuthenticationFetcher(
                    configuration,
                    builder);
        }



        /**
         * Active only with the auth0 JWT class on the classpath and
         * sca.service.client.security.credential.secret-key set to anything but "false".
         */
        @Configuration
        @ConditionalOnClass(name = "com.auth0.jwt.JWT")
        @ConditionalOnProperty(
                prefix = "sca.service.client.security.credential",
                name = {
                        "secret-key"
                }
        )
        public static class withJWTToken {

            // Looks the builder up lazily on each get(); because that bean is prototype-scoped,
            // each self-secured client starts from a fresh builder.
            private final Supplier<SCAWebClient.Builder> builderProvider;

            public withJWTToken(ApplicationContext applicationContext) {
                this.builderProvider = () -> Optional.of(applicationContext.getBean(SCAWebClient.Builder.class))
                        .orElseThrow(IllegalConfigurationException::new);
            }


            @Bean
            public SAMAuthenticationHandler samAuthenticationHandler(
                    SCAServiceClientConfiguration serviceClientsConfiguration,
                    SAMAuthenticationFetcher samAuthenticationFetcher) {

                // The handler receives the whole security section, not only its authentication
                // part, together with the fetcher; a null section throws
                // IllegalConfigurationException.
                return new SAMAuthenticationHandler(
                        Optional.of(serviceClientsConfiguration)
                                .map(SCAServiceClientConfiguration::getSecurity)
                                .orElseThrow(IllegalConfigurationException::new),
                        samAuthenticationFetcher);
            }



            @Bean
            public SCAWebClientSelfSecuredFactory scaWebClientSelfSecuredFactory(
                    SAMAuthenticationHandler samAuthenticationHandler) {
                // For each resolver passed in, builds a client from a fresh builder with an
                // SCAAuthenticationFilter over the single shared handler.
                return resolver -> builderProvider.get()
                        .addSecurityFilter(new SCAAuthenticationFilter(samAuthenticationHandler))
                        .build(resolver);
            }
        }


        /**
         * Schedules token renewal only when a SAMAuthenticationHandler bean exists and
         * sca.service.client.security.auto-renew-rate is set.
         */
        @EnableScheduling
        @ConditionalOnBean(SAMAuthenticationHandler.class)
        @ConditionalOnProperty(
                prefix = "sca.service.client.security",
                name = "auto-renew-rate"
        )
        public static class withTokenRenewal {

            private final SAMAuthenticationHandler samAuthenticationHandler;

            public withTokenRenewal(SAMAuthenticationHandler samAuthenticationHandler) {
                this.samAuthenticationHandler = samAuthenticationHandler;
            }


            /**
             * The first call runs 5000 ms after startup, and each later call waits the configured
             * delay after the previous one ends; for example, 60000 gives one forced renewal a
             * minute.
             */
            @Scheduled(
                    initialDelay = 5000L,
                    fixedDelayString = "${sca.service.client.security.auto-renew-rate}"
            )
            public void test() {
                samAuthenticationHandler.forceRenewal();
            }

        }


    }





}
