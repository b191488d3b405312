package com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * An external reference of a component (website, vcs, ...).
 */
@Getter
@Setter
public class CdxComponentExtRef {

    /**
     * The reference kind as text, such as "website" or "vcs"; it is not checked against a list.
     */
    private String type;
    private String url;
}
