package com.brinorix.sca.starter.autoconfiguration;

import com.brinorix.sca.starter.spring.actuator.SCAInfoContributor;

import org.springframework.boot.actuate.autoconfigure.info.InfoContributorAutoConfiguration;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.boot.actuate.info.InfoEndpoint;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 *
 * Auto-configuration to enable spring actuator contributions.
 *
 * Currently, this configuration declare the following endpoint contributor:
 *  /info : {@link SCAInfoContributor}
 *
 *
 *
 */
@Configuration
@ConditionalOnClass(InfoEndpoint.class)
@AutoConfigureBefore(InfoContributorAutoConfiguration.class)
public class SCActuatorAutoConfiguration {

    /**
     * {@link SCAInfoContributor} bean.
     * @param environment Configurable environment
     * @return {@link SCAInfoContributor} instance
     */
    @Bean
    public InfoContributor infoContributor(ConfigurableEnvironment environment) {
        // Ordered before InfoContributorAutoConfiguration so this contributor is already defined
        // when the standard info contributors are set up. It reads from the live environment it is
        // given.
        return new SCAInfoContributor(environment);
    }

}
