/*
 * Wires the server-sent-event pipeline as Spring beans. One SseBroadcaster is created and injected
 * into each task broadcaster and into the basic task executor, so every build, delete, export,
 * catalog and disconnect event ends up on the same SSE channel. BasicTaskExecutor also receives
 * the application's ExecutorService bean.
 */
package com.brinorix.sca.scar.server.api.ioc;

import com.brinorix.sca.scar.server.api.handler.BasicTaskExecutor;
import com.brinorix.sca.scar.server.api.handler.BomBuildBroadcaster;
import com.brinorix.sca.scar.server.api.handler.BomDeleteBroadcaster;
import com.brinorix.sca.scar.server.api.handler.BomExportBroadcaster;
import com.brinorix.sca.scar.server.api.handler.CatalogAddBroadcaster;
import com.brinorix.sca.scar.server.api.handler.DisconnectBroadcaster;
import com.brinorix.sca.scar.server.api.handler.SseBroadcaster;

import java.util.concurrent.ExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;

@EnableWebSocket
@Configuration
public class ServerMessageIOC {

    /**
     * Spring keeps a single instance, and each bean below is built around it.
     */
    @Bean
    public SseBroadcaster sseBroadcaster() {
        return new SseBroadcaster();
    }

    @Bean
    public BasicTaskExecutor basicTaskExecutorFactory(SseBroadcaster broadcaster, ExecutorService executorService) {
        return new BasicTaskExecutor(broadcaster, executorService);
    }

    @Bean
    public BomBuildBroadcaster bomBuildBroadcaster(SseBroadcaster broadcaster) {
        return new BomBuildBroadcaster().addAll(broadcaster);
    }

    @Bean
    public BomDeleteBroadcaster bomDeleteBroadcaster(SseBroadcaster broadcaster) {
        return new BomDeleteBroadcaster().addAll(broadcaster);
    }

    @Bean
    public BomExportBroadcaster bomExportBroadcaster(SseBroadcaster broadcaster) {
        return new BomExportBroadcaster().addAll(broadcaster);
    }

    @Bean
    public CatalogAddBroadcaster catalogAddBroadcaster(SseBroadcaster broadcaster) {
        // With a single argument, add and addAll have the same effect here; both register the
        // shared SseBroadcaster.
        return new CatalogAddBroadcaster().add(broadcaster);
    }

    @Bean
    public DisconnectBroadcaster disconnectBroadcaster(SseBroadcaster broadcaster) {
        return new DisconnectBroadcaster().addAll(broadcaster);
    }
}
