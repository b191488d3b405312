package com.brinorix.sca.scar.server.api.request;

/**
 * What the linked id of a BOM search names: a catalog component, a vulnerability or a licence.
 */
public enum SearchFromType {
    CATALOG,
    VULNERABILITY,
    LICENSE
}
