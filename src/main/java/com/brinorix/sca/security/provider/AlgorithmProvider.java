/*
 * Maps an entry to an auth0 JWT signing algorithm; the default provider builds HMAC-512 from a
 * secret string.
 */
package com.brinorix.sca.security.provider;

import com.auth0.jwt.algorithms.Algorithm;
import com.brinorix.sca.util.java.Optionals;

import java.util.function.Function;

public interface AlgorithmProvider<ENTRY> extends Function<ENTRY, Algorithm> {

    /**
     * An empty Optional from Optionals.ofEmptyString(secret) makes this throw
     * IllegalArgumentException.
     */
    AlgorithmProvider<String> defaultProvider = secret -> Algorithm.HMAC512(Optionals.ofEmptyString(secret).orElseThrow(IllegalArgumentException::new));

}
