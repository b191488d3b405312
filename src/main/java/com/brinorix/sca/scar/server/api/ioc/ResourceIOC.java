/*
 * Spring configuration that builds the JSON mapper and the Jersey ResourceConfig for the REST API.
 * objectMapper produces the Jackson mapper. resourceConfig then adds a Link serializer to that
 * same mapper, hands it to Jersey through a ContextResolver, and registers features, exception
 * mappers, filters, the SSE connector and every resource description. The server properties and
 * status holder given to the constructor go to the state filter and the security feature, so both
 * use the same instances as the rest of the application.
 */
package com.brinorix.sca.scar.server.api.ioc;

import com.brinorix.sca.scar.server.api.mapper.ConstraintViolationMapper;
import com.brinorix.sca.scar.server.api.mapper.FallbackExceptionMapper;
import com.brinorix.sca.scar.server.api.mapper.JsonParsingMapper;
import com.brinorix.sca.scar.server.api.mapper.JsonProcessingMapper;
import com.brinorix.sca.scar.server.api.mapper.ScarExceptionMapper;
import com.brinorix.sca.scar.server.api.provider.SecuredDynamicFeature;
import com.brinorix.sca.scar.server.api.provider.ServerStateFilter;
import com.brinorix.sca.scar.server.api.resource.ApplicationResource;
import com.brinorix.sca.scar.server.api.resource.BomResource;
import com.brinorix.sca.scar.server.api.resource.BundleResource;
import com.brinorix.sca.scar.server.api.resource.CatalogResource;
import com.brinorix.sca.scar.server.api.resource.ComponentResource;
import com.brinorix.sca.scar.server.api.resource.ExecutorResource;
import com.brinorix.sca.scar.server.api.resource.FileResource;
import com.brinorix.sca.scar.server.api.resource.GlobalResource;
import com.brinorix.sca.scar.server.api.resource.LicensePolicyResource;
import com.brinorix.sca.scar.server.api.resource.LicenseResource;
import com.brinorix.sca.scar.server.api.resource.LocaleResource;
import com.brinorix.sca.scar.server.api.resource.NavigateResource;
import com.brinorix.sca.scar.server.api.resource.OperationResource;
import com.brinorix.sca.scar.server.api.resource.PreferenceResource;
import com.brinorix.sca.scar.server.api.resource.ProductResource;
import com.brinorix.sca.scar.server.api.resource.ProjectResource;
import com.brinorix.sca.scar.server.api.resource.RecomputeKPIResource;
import com.brinorix.sca.scar.server.api.resource.SystemResource;
import com.brinorix.sca.scar.server.api.resource.UserResource;
import com.brinorix.sca.scar.server.api.resource.UserRolesResource;
import com.brinorix.sca.scar.server.api.resource.VulnerabilityResource;
import com.brinorix.sca.scar.server.api.service.Authentication;
import com.brinorix.sca.scar.server.api.service.SSEConnector;
import com.brinorix.sca.scar.server.api.util.serializer.HateoasLinkSerializer;
import com.brinorix.sca.scar.server.application.configuration.ScarServerProperties;
import com.brinorix.sca.scar.server.core.component.ServerStatusHolder;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import javax.ws.rs.core.Link;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.linking.DeclarativeLinkingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.HttpMethodOverrideFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

@Configuration
public class ResourceIOC {
    private final ScarServerProperties scarServerProperties;
    private final ServerStatusHolder serverStatusHolder;


    /**
     * Both dependencies are stored only to be passed into the filter and feature created in
     * resourceConfig.
     */
    public ResourceIOC(ScarServerProperties scarServerProperties, ServerStatusHolder serverStatusHolder) {
        this.scarServerProperties = scarServerProperties;
        this.serverStatusHolder = serverStatusHolder;
    }

    /**
     * Override default Jackson ObjectMapper
     *
     * @param builder a jackson builder provided by Spring - {@link Jackson2ObjectMapperBuilder}
     * @return the configured {@link ObjectMapper}
     */
    @Bean
    public ObjectMapper objectMapper(Jackson2ObjectMapperBuilder builder) {
        // createXmlMapper(false) keeps the builder producing a JSON mapper. Jdk8Module adds
        // support for Optional and the other JDK 8 types. Dates are written as text rather than
        // numeric timestamps, and null fields are left out of the output.
        return builder
                .createXmlMapper(Boolean.FALSE)
                .build()
                .registerModule(new Jdk8Module())
                .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, Boolean.FALSE)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Receives the mapper bean from objectMapper, so everything added here builds on the builder
     * settings. Under JAX-RS rules, the order in which the exception mappers are registered below
     * does not decide which one handles an exception; the mapper whose type is nearest to the
     * thrown exception's class wins.
     */
    @Bean
    public ResourceConfig resourceConfig(ObjectMapper objectMapper) {
        // Registering the module changes the shared mapper bean itself, so any other code that
        // uses this ObjectMapper also writes Link objects with HateoasLinkSerializer.
        SimpleModule linkSerializerModule = new SimpleModule();
        linkSerializerModule.addSerializer(Link.class, new HateoasLinkSerializer());
        objectMapper.registerModule(linkSerializerModule);

        // setStatusOverSendError makes Jersey set the error status on the servlet response instead
        // of calling sendError, so bodies built by the exception mappers are not replaced by the
        // container's error page. The ContextResolver returns this one mapper for every type, so
        // all JSON reading and writing uses the settings above. JacksonFeature is registered
        // without its own exception mappers, so JSON parse and processing errors reach
        // JsonParsingMapper and JsonProcessingMapper. Mappers, filter and feature are registered
        // as instances, so Jersey uses these exact objects rather than creating its own.
        return new ResourceConfig()
                // Following property make Jersey choose which response to send back in case of 404
                // Servlet or ResourceConfig: true will make the servlet handle it.
                .property("jersey.config.servlet.filter.forwardOn404", true)
                .property("jersey.config.server.response.setStatusOverSendError", true)
                .register((ContextResolver<ObjectMapper>) aClass -> objectMapper)
                .register(DeclarativeLinkingFeature.class)
                .register(HttpMethodOverrideFilter.class)
                .register(MultiPartFeature.class)
                .register(JacksonFeature.withoutExceptionMappers())
                .register(new JsonParsingMapper())
                .register(new JsonProcessingMapper())
                .register(new ConstraintViolationMapper())
                .register(new ScarExceptionMapper())
                .register(new FallbackExceptionMapper())
                .register(new ServerStateFilter(scarServerProperties, serverStatusHolder))
                .register(new SecuredDynamicFeature(scarServerProperties))
                .register(Authentication.class)
                .register(SSEConnector.class)
                .registerResources(
                        ApplicationResource.DESCRIPTION,
                        ProductResource.DESCRIPTION,
                        ProjectResource.DESCRIPTION,
                        NavigateResource.DESCRIPTION,
                        BomResource.DESCRIPTION,
                        ExecutorResource.DESCRIPTION,
                        LicenseResource.DESCRIPTION,
                        LicensePolicyResource.DESCRIPTION,
                        ComponentResource.DESCRIPTION,
                        FileResource.DESCRIPTION,
                        CatalogResource.DESCRIPTION,
                        OperationResource.DESCRIPTION,
                        BundleResource.DESCRIPTION,
                        LocaleResource.DESCRIPTION,
                        RecomputeKPIResource.DESCRIPTION,
                        PreferenceResource.DESCRIPTION,
                        VulnerabilityResource.DESCRIPTION,
                        GlobalResource.DESCRIPTION,
                        UserResource.DESCRIPTION,
                        UserRolesResource.DESCRIPTION,
                        SystemResource.DESCRIPTION
                );
    }
}
