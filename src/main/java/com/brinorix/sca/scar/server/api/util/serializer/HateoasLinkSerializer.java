/*
 * Jackson serializer that writes a JAX-RS Link as an object with rel and href, where href is built
 * from the link's URI builder.
 */
package com.brinorix.sca.scar.server.api.util.serializer;

import com.brinorix.sca.util.java.Consumers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Optional;

import javax.ws.rs.core.Link;

public class HateoasLinkSerializer extends JsonSerializer<Link> {

    @Override
    public void serialize(final Link link,
                          final JsonGenerator jsonGenerator,
                          final SerializerProvider serializerProvider) throws IOException {
        try {
            // When getUriBuilder returns null, nothing is written for this link.
            Optional.ofNullable(link.getUriBuilder())
                    .ifPresent(Consumers.forwardThrowable(builder -> {
                        jsonGenerator.writeStartObject();
                        jsonGenerator.writeStringField("rel", link.getRel());
                        jsonGenerator.writeStringField("href", builder.build().toString());
                        jsonGenerator.writeEndObject();
                    }));
        } catch (final RuntimeException e) {
            if (IOException.class.isInstance(e.getCause())) {
                throw (IOException) e.getCause();
            } else {
                throw e;
            }
        }
    }
}
