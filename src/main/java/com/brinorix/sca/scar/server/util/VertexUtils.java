/*
 * Converts vertex ids to and from Base64 text and lists the String constants a class declares. The
 * vertex overload reads the id and hands it to the string overload. As a result, both overloads
 * reject null and blank ids with IllegalArgumentException.
 */
package com.brinorix.sca.scar.server.util;

import com.brinorix.sca.scar.server.orientdb.domain.Vertex;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class VertexUtils
{
    private VertexUtils() {
        throw new AssertionError();
    }

    public static String encodeId(final Vertex<?> vertex) {
        // A null vertex or a null id gives IllegalArgumentException, and a blank id reaches
        // Normalizes and throws the same.
        return Opt.ofNullable(vertex)
                .map(Vertex::getId)
                .map(VertexUtils::encodeId)
                .orElseThrow(IllegalArgumentException::new);
    }

    public static String encodeId(final String vertexId) {
        return Opt.ofNullable(vertexId)
                .map(Normalizes::encodeBase64)
                .orElseThrow(IllegalArgumentException::new);
    }

    public static String decodeId(final String id) {
        // Unlike RequestUtils.decodeId, failures surface as a raw IllegalArgumentException rather
        // than InvalidIdException.
        return Normalizes.decodeBase64(id);
    }


    public static List<String> getFieldNames(final Class<?> fieldClass) {
        // getDeclaredFields skips inherited fields and has no guaranteed order. Instance fields,
        // inaccessible fields and non-String values throw inside the mapper, which catches the
        // exception and drops the field. Static String fields holding null are also dropped.
        return Arrays.stream(Guards.notNull(fieldClass).getDeclaredFields())
                .map(f -> {
                    // only readable static String fields yield a value; all others are skipped
                    try { return (String) f.get(null); }
                    catch (final Exception e) { return null; }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
