/*
 * Builds the base Jersey ResourceConfig when Jersey is on the classpath, unless one is already
 * defined, and is ordered before JerseyAutoConfiguration and
 * SCAAuthenticationJerseyAutoConfiguration so both find it. Resources are found by package
 * scanning from an annotated application bean, JSON goes through the shared ObjectMapper via a
 * context resolver, and GlobalExceptionMapper is registered.
 */
package com.brinorix.sca.starter.autoconfiguration;

import com.brinorix.sca.starter.jersey.GlobalExceptionMapper;
import com.brinorix.sca.starter.jersey.SCAJerseyApplication;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jersey.JerseyAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(ResourceConfig.class)
@AutoConfigureAfter(SCAAutoConfiguration.class)
@AutoConfigureBefore({
        JerseyAutoConfiguration.class,
        SCAAuthenticationJerseyAutoConfiguration.class,
})
public class SCAJerseyAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public ResourceConfig baseResourceConfig(
            ObjectMapper objectMapper,
            ConfigurableApplicationContext context) {

        final ResourceConfig config = new ResourceConfig();
        // Scans the package of the first bean annotated with SCAJerseyApplication; for example, a
        // bean of class com.example.api.App makes Jersey scan com.example.api, and with no such
        // bean nothing is scanned.
        context.getBeansWithAnnotation(SCAJerseyApplication.class)
                .values()
                .stream().findFirst()
                .map(Object::getClass)
                .map(Class::getPackage)
                .map(Package::getName)
                .ifPresent(config::packages);


        config.addProperties(new HashMap<String, Object>() {{
            put("jersey.config.server.headers.location.relative.resolution.disabled", true);
        }});

        return config
                .register(createContextResolver(objectMapper))
                .register(JacksonFeature.class)
                .register(GlobalExceptionMapper.class);
    }


    // Returns the same object for whichever class is asked for, so every type Jersey resolves gets
    // the one ObjectMapper.
    private <O> ContextResolver<O> createContextResolver(final O object) {
        return (ContextResolver<O>) aClass -> object;
    }
}
