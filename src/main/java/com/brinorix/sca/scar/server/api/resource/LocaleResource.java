/*
 * Reads and changes the JVM-wide default Locale as JSON under system/locales/default, using
 * LocaleTransformer to convert between Locale and LocaleView.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;

import com.brinorix.sca.scar.server.system.model.LocaleView;
import com.brinorix.sca.scar.server.system.transformer.LocaleTransformer;

import java.util.Locale;
import java.util.Optional;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.server.model.Resource;

@Singleton
@Path("system/locales")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LocaleResource {
    public static final Resource DESCRIPTION = build("locale", LocaleResource.class);

    @GET
    @Path("default")
    public LocaleView getDefault() {
        // Locale.getDefault() is process-wide state, so the answer shows the last applied PUT or
        // else the JVM's startup default.
        return LocaleTransformer.from(Locale.getDefault());
    }

    @PUT
    @Path("default")
    public Response update(LocaleView view) {
        // A null body is skipped and leaves the default as it was. Otherwise the converted Locale
        // replaces the default for the whole JVM, not only for this request.
        Optional.ofNullable(view).map(LocaleTransformer::from).ifPresent(Locale::setDefault);
        // Answers 202 even when the body was null, with a relative Location at the getDefault
        // path.
        return Response.accepted().location(UriBuilder.fromResource(LocaleResource.class)
                                                      .path(LocaleResource.class, "getDefault")
                                                      .build()).build();
    }

}
