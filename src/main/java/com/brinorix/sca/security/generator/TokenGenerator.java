package com.brinorix.sca.security.generator;

import com.brinorix.sca.security.domain.SCAClaim;

import java.util.List;
import java.util.function.Predicate;

public interface TokenGenerator {

    SCAToken generate(SCAClaim... claims);

    /**
     * New tokens carrying the claims of the given renew token, when that token is valid and its claims are accepted by the verifier.
     */
    SCAToken renew(String renewToken, Predicate<List<SCAClaim>> claimVerifier);
}
