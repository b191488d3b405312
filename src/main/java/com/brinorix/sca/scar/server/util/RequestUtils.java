/*
 * Wraps Base64 id conversion so that any failure becomes a request-level exception.
 */
package com.brinorix.sca.scar.server.util;

import com.brinorix.sca.scar.server.util.exception.EncodingErrorException;
import com.brinorix.sca.scar.server.util.exception.InvalidIdException;

public class RequestUtils
{
    private RequestUtils() {
        throw new AssertionError();
    }

    public static String decodeId(final String id) {
        // Catching Throwable turns blank input, invalid Base64 and even Errors into
        // InvalidIdException, which carries the rejected id.
        try { return Normalizes.decodeBase64(id); }
        catch (final Throwable t) { throw new InvalidIdException(id); }
    }

    public static String encodeId(final String id) {
        // Here the cause is kept in EncodingErrorException, whereas decodeId keeps the input
        // instead.
        try { return Normalizes.encodeBase64(id); }
        catch (final Throwable t) { throw new EncodingErrorException(t); }
    }

}
