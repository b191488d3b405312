/*
 * Core SCAr beans: the shared server status holder, ScarServerProperties bound from sca.scar, a
 * fixed-size executor shared across the application, a no-op default launcher, and a Launchers
 * bean built from every Launcher in the context. The nested SetupStarter holds the same executor
 * and shuts it down when the context is destroyed. The executor's size and thread naming come from
 * the bound properties, so binding must succeed before the pool is created.
 */
package com.brinorix.sca.scar.server.autoconfiguration;

import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.Launcher;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.Launchers;
import com.brinorix.sca.scar.server.autoconfiguration.component.application.NoDestroyLauncher;
import com.brinorix.sca.scar.server.autoconfiguration.component.thread.SCArThreadFactory;
import com.brinorix.sca.scar.server.core.component.ServerStatusHolder;
import com.brinorix.sca.starter.autoconfiguration.SCAAutoConfiguration;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * SCAR starter autoconfiguration.
 *
 */
@Configuration
@AutoConfigureAfter(SCAAutoConfiguration.class)
public class StarterAutoConfiguration {

    @Bean
    public ServerStatusHolder serverStatusHolder() {
        return new ServerStatusHolder();
    }

    @Bean
    @ConfigurationProperties("sca.scar")
    public ScarServerProperties serverConfiguration() {
        return new ScarServerProperties();
    }

    @Bean
    public ExecutorService globalExecutor(ScarServerProperties configuration) {
        // The pool size comes from threadPoolAsync.count; a value of zero or less makes
        // newFixedThreadPool throw IllegalArgumentException and stops startup.
        return Executors.newFixedThreadPool(
                configuration.getThreadPoolAsync().getCount(),
                new SCArThreadFactory(configuration.getThreadPoolAsync().getName()));
    }

    @Primary
    @Bean
    public Launcher defaultLauncher() {
        // Primary no-op launcher, so a single Launcher injection resolves to it rather than to the
        // desktop or tray launchers.
        return new NoDestroyLauncher() {
            @Override
            public void launch() {
                // Nothing to execute by default
            }
        };
    }

    @Bean
    public Launchers launchers(List<Launcher> launchers) {
        return new Launchers(launchers);
    }

    @Configuration
    public static class SetupStarter {

        private final ExecutorService executorService;

        public SetupStarter(ExecutorService executorService) {
            this.executorService = executorService;
        }

        @PreDestroy
        public void destroy() {
            // shutdown stops new submissions and lets queued tasks finish, but does not wait for
            // them; the null guard tolerates a missing executor.
            Optional.ofNullable(executorService).ifPresent(ExecutorService::shutdown);
        }

    }

}
