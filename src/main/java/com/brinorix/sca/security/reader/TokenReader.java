/*
 * Contract for turning a token string into the user principal it carries.
 */
package com.brinorix.sca.security.reader;

import com.brinorix.sca.security.domain.SCAUserPrincipal;

public interface TokenReader {
    
    SCAUserPrincipal read(String token);
}
