package com.brinorix.sca.security.exception;

/**
 * A token is past its expiry date.
 */
public class SCATokenExpiredException extends SCATokenVerificationException {
}
