/*
 * Contract for checking a raw token string, signalling rejection by throwing
 * SCATokenVerificationException.
 */
package com.brinorix.sca.security.validator;

import com.brinorix.sca.security.exception.SCATokenVerificationException;

public interface TokenValidator {
    void valid(String token) throws SCATokenVerificationException;
}
