package com.brinorix.sca.scar.server.sam.exception;

import com.brinorix.sca.scar.server.core.exception.ForbiddenException;

/**
 * The linked SAM account may not be used: it is disabled or its subscription has expired.
 */
public class InvalidSamAccountException extends ForbiddenException {

    /**
     * Private: only the two factories below create it, each with a fixed code and message.
     */
    private InvalidSamAccountException(String code, String message) {
        super(code, message);
    }

    public static InvalidSamAccountException disabled() {
        return new InvalidSamAccountException("sam_account_disabled", "The SAM account is disabled.");
    }

    public static InvalidSamAccountException expired() {
        return new InvalidSamAccountException("sam_account_expired", "The SAM account subscription has expired.");
    }
}
