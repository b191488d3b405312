package com.brinorix.sca.security.exception;

/**
 * A token could not be verified.
 */
public class SCATokenVerificationException extends RuntimeException {
}
