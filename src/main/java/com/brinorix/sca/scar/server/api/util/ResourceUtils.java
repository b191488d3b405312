/*
 * Static argument checks for resource methods: blank parameters and null payloads raise dedicated
 * exceptions, and a helper builds named Jersey resources.
 */
package com.brinorix.sca.scar.server.api.util;

import com.brinorix.sca.scar.server.api.exception.MissingParamException;
import com.brinorix.sca.scar.server.api.exception.MissingPayloadException;
import com.brinorix.sca.util.java.Args;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.server.model.Resource;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class ResourceUtils {

    /**
     * Header name for the user id; nothing in this class reads it.
     */
    public static final String USER_ID_HEADER = "X-User";

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private ResourceUtils() {
        throw new AssertionError();
    }

    /**
     * Blank covers null, empty and whitespace-only values, so "  " fails with
     * MissingParamException naming paramName. Any other value is returned unchanged, not trimmed.
     */
    public static String requireParam(final String param, final String paramName) {
        if (StringUtils.isBlank(param)) {
            throw new MissingParamException(paramName);
        }
        return param;
    }

    @NotNull
    @Contract("null -> fail; !null -> param1")
    public static <T> T requirePayload(final T payload) {
        if (payload == null) {
            throw new MissingPayloadException();
        }
        return payload;
    }

    @Contract("_, _ -> new")
    @NotNull
    public static Resource build(final String name, final Class<?> resourceClass) {
        return Resource.builder(Args.notNull(resourceClass, "resource class is mandatory"))
                .name(Args.notBlank(name, "resource name is mandatory"))
                .build();
    }
}
