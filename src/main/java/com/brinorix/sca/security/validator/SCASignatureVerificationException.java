package com.brinorix.sca.security.validator;

import com.brinorix.sca.security.exception.SCATokenVerificationException;

/**
 *  De nos propres mots: SignatureVerificationException exception generée si les données d'un Token ne correspondent pas à sa signature
 *  Le token est valide, mais il n'a pas été signé par les bonnes personnes
**/
public class SCASignatureVerificationException extends SCATokenVerificationException {
}
