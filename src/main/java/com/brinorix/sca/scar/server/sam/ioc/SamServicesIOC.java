/*
 * Wires the SAM client layer as Spring beans, with client settings bound from sca.clients.sam.
 * SamWebClientFactory builds the authentication and public requesters, which send no token.
 * AuthenticatedSamWebClientFactory depends on SamAccountService and builds the accounts and data
 * requesters. SamAccountService in turn needs the accounts requester and the usage updater, and
 * the updater needs that requester too, so both are injected lazily to break the cycle. The
 * connection launcher exists only in INITIALIZED mode.
 */
package com.brinorix.sca.scar.server.sam.ioc;

import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.application.ioc.BaseWebClientSupplier;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.sam.configuration.SamClientsProperties;
import com.brinorix.sca.scar.server.sam.handler.AuthenticatedSamWebClientFactory;
import com.brinorix.sca.scar.server.sam.handler.SamUsageStatsUpdater;
import com.brinorix.sca.scar.server.sam.handler.SamWebClientFactory;
import com.brinorix.sca.scar.server.sam.launcher.SamConnectionLauncher;
import com.brinorix.sca.scar.server.sam.requester.SamAccountRequester;
import com.brinorix.sca.scar.server.sam.requester.SamAuthenticationRequester;
import com.brinorix.sca.scar.server.sam.requester.SamPublicRequester;
import com.brinorix.sca.scar.server.sam.requester.ScaDataApiRequester;
import com.brinorix.sca.scar.server.sam.service.SamAccountService;
import com.brinorix.sca.scar.server.user.dao.UserDao;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class SamServicesIOC {

    /**
     * Spring binds the properties under sca.clients.sam onto the returned object after this method
     * creates it.
     */
    @Bean
    @ConfigurationProperties("sca.clients.sam")
    public SamClientsProperties samClientsConfiguration() {
        return new SamClientsProperties();
    }

    /**
     * The application name comes from the sca.application property.
     */
    @Bean
    public SamWebClientFactory samWebClientFactory(@Value("${sca.application}") String applicationName,
                                                   BaseWebClientSupplier webClientSupplier) {
        // Clients from this factory carry no Authorization header. The authenticated factory also
        // uses it as the base that it mutates.
        return new SamWebClientFactory(applicationName, webClientSupplier);
    }

    @Bean
    public SamAuthenticationRequester samAuthenticationRequester(SamWebClientFactory webClientFactory,
                                                                 SamClientsProperties clientsConfiguration) {
        SamClientsProperties.SamAuthenticationClientConfiguration config = clientsConfiguration
                .getSecurity().getAuthentication();
        // Built on the plain factory, so SamAccountService can depend on it directly without
        // entering the cycle through the authenticated factory.
        return new SamAuthenticationRequester(webClientFactory.build(config), config);
    }

    @Bean
    public SamPublicRequester samPublicRequester(SamWebClientFactory webClientFactory,
                                                 SamClientsProperties clientsConfiguration) {
        SamClientsProperties.SamPublicClientConfiguration config = clientsConfiguration.getServices().getPublik();
        // Public endpoints also use the plain factory and send no bearer token.
        return new SamPublicRequester(webClientFactory.build(config), config);
    }

    @Bean
    public SamUsageStatsUpdater samUsageStatsFetcher(BomDao bomDao,
                                                     UserDao userDao,
                                                     Supplier<String> serverVersionSupplier,
                                                     ScarServerProperties scarServerProperties,
                                                     SamAccountRequester accountRequester) {
        // Depends on SamAccountRequester, and through it on SamAccountService, which is why that
        // service takes this bean lazily.
        return new SamUsageStatsUpdater(bomDao, userDao, serverVersionSupplier, scarServerProperties, accountRequester);
    }

    @Bean
    public SamAccountService samAccountService(ScarServerProperties scarServerProperties,
                                               SamAuthenticationRequester authenticationRequester,
                                               @Lazy SamAccountRequester accountsRequester,
                                               @Lazy SamUsageStatsUpdater usageStatsFetcher) {
        // @Lazy makes Spring inject proxies for the accounts requester and the usage updater, and
        // these resolve the real beans on first use. Without it, the chain of service,
        // authenticated factory, accounts requester and back to service fails at startup as a
        // circular reference.
        return new SamAccountService(
                scarServerProperties, authenticationRequester, accountsRequester, usageStatsFetcher
        );
    }

    @Bean
    public AuthenticatedSamWebClientFactory authenticatedSamWebClientFactory(SamWebClientFactory samWebClientFactory,
                                                                             SamAccountService samAccountService) {
        // Every client from this bean calls back into SamAccountService for a token on each
        // request.
        return new AuthenticatedSamWebClientFactory(samWebClientFactory, samAccountService);
    }

    @Bean
    public SamAccountRequester samAccountsRequester(AuthenticatedSamWebClientFactory samWebClientFactory,
                                                    SamClientsProperties clientsConfiguration) {
        SamClientsProperties.SamAccountsClientConfiguration config = clientsConfiguration
                .getServices().getAccounts();
        // Account requests carry the bearer token because this requester is built on the
        // authenticated factory.
        return new SamAccountRequester(samWebClientFactory.build(config), config);
    }

    @Bean
    public ScaDataApiRequester scaDataApiRequester(AuthenticatedSamWebClientFactory samWebClientFactory,
                                                   SamClientsProperties clientsConfiguration) {
        SamClientsProperties.ScaDataApiClientConfiguration config = clientsConfiguration
                .getServices().getData();
        // Data API requests likewise get the bearer token from the authenticated factory.
        return new ScaDataApiRequester(samWebClientFactory.build(config), config);
    }

    @Bean
    @ConditionalOnProperty(prefix = "sca.scar", name = "mode", havingValue = "INITIALIZED")
    public SamConnectionLauncher samConnectionLauncher(SamAccountService samAccountService) {
        return new SamConnectionLauncher(samAccountService);
    }
}
