/*
 * Invalid-state error with code upload_error. It keeps the throwable behind a failed upload as its
 * cause and names the file, writing {MISSING} when the name is null.
 */
package com.brinorix.sca.scar.server.bom.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidStateException;

import org.apache.commons.lang3.StringUtils;

public class UploadException extends InvalidStateException {
    public UploadException(final String fileName, final Throwable throwable) {
        super("upload_error", String.format("Unexpected error whilst processing upload of file '%s'",
                StringUtils.defaultString(fileName, "{MISSING}")), throwable);
    }
}
