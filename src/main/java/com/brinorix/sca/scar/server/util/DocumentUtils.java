/*
 * Encodes a document's id as standard Base64 text.
 */
package com.brinorix.sca.scar.server.util;

import com.brinorix.sca.scar.server.orientdb.domain.Document;

import java.util.Optional;

public class DocumentUtils
{
    private DocumentUtils() {
        throw new AssertionError();
    }

    public static String encodeId(final Document document) {
        // A null document or a null id gives a bare IllegalArgumentException, and a blank id
        // throws the same from Normalizes.encodeBase64.
        return Optional.ofNullable(document)
                .map(Document::getId)
                .map(Normalizes::encodeBase64)
                .orElseThrow(IllegalArgumentException::new);
    }
}
