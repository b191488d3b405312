package com.brinorix.sca.scar.server.license.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.record.OEdge;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Compliance of a license under a license policy. Each level is stored as the class of the
 * policy-to-license edge, a subclass of EPolicyStatus.
 */
public enum ComplianceLevel {
    /**
     * Each level needs its own edge class, since from() returns the first level whose class name
     * matches.
     */
    YES(BOMClassDefinition.E.EPolicyOk),
    CONDITIONAL(BOMClassDefinition.E.EPolicyConditional),
    NO(BOMClassDefinition.E.EPolicyNo),
    UNKNOWN(BOMClassDefinition.E.EPolicyUnknown);

    private final BOMClassDefinition.E linkStatus;

    ComplianceLevel(BOMClassDefinition.E linkStatus) {
        this.linkStatus = linkStatus;
    }

    public BOMClassDefinition.E getLinkStatus() {
        return linkStatus;
    }

    /**
     * Reads the level from the class of a policy status edge; an edge of any other class (or
     * without class) gives UNKNOWN.
     */
    public static ComplianceLevel from(OEdge edge) {
        final Optional<String> edgeClass = Optional.ofNullable(edge)
                .flatMap(OEdge::getSchemaType)
                .map(OClass::getName);
        // Matching is by exact class name, so an edge of a subclass of EPolicyOk gives UNKNOWN.
        return edgeClass.flatMap(name -> Stream.of(values())
                        .filter(level -> level.linkStatus.name().equals(name))
                        .findFirst())
                .orElse(UNKNOWN);
    }
}
