package com.brinorix.sca.scar.server.api.model.request.operation;

/**
 * Criterion of a component split; the lower-case names are the JSON values.
 */
public enum SplitBy {
    /**
     * Renaming a constant changes the JSON value clients must send.
     */
    extension,
    license,
    path,
    version
}
