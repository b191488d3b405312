/*
 * Invalid-argument error with code invalid_extension that names the uploaded file, writing
 * {MISSING} for a null filename. It only reports the name and does not check any extension itself.
 */
package com.brinorix.sca.scar.server.bom.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidArgumentException;

import org.apache.commons.lang3.StringUtils;

public class UnsupportedExtensionException extends InvalidArgumentException {
    public UnsupportedExtensionException(final String filename) {
        super("invalid_extension", String.format("Uploaded file '%s' has an unsupported extension",
                StringUtils.defaultString(filename, "{MISSING}")));
    }
}
