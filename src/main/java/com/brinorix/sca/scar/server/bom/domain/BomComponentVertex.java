/*
 * Wraps the same underlying vertex document as the given ComponentVertex and adds license and
 * vulnerability lists. This class only holds those lists in its own fields. Both setters copy
 * their input, so the constructor and later calls share the same null handling.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A component of a BOM together with its licenses and vulnerabilities, as loaded from its edges.
 * Null lists are kept as empty lists.
 */
public class BomComponentVertex extends ComponentVertex {

    private List<LicenseVertex> licenses;
    private List<VulnerabilityVertex> vulnerabilities;

    public BomComponentVertex(ComponentVertex component, List<LicenseVertex> licenses,
                              List<VulnerabilityVertex> vulnerabilities) {
        // A null component, or one with no vertex, throws IllegalArgumentException before any list
        // is set. A vertex that is not an OVertexDocument fails the cast with ClassCastException.
        super(Optional.ofNullable(component)
                .map(Vertex::getVertex)
                .map(OVertexDocument.class::cast)
                .orElseThrow(IllegalArgumentException::new));
        setLicenses(licenses);
        setVulnerabilities(vulnerabilities);
    }

    public List<LicenseVertex> getLicenses() {
        // Returns the internal list itself, so changes a caller makes show up in this object.
        return licenses;
    }

    public void setLicenses(List<LicenseVertex> licenses) {
        // Copies into a new ArrayList, so later changes to the caller's list don't show here, and
        // even an unmodifiable input yields a list that can be changed.
        this.licenses = Optional.ofNullable(licenses).map(ArrayList::new).orElseGet(ArrayList::new);
    }

    public List<VulnerabilityVertex> getVulnerabilities() {
        return vulnerabilities;
    }

    public void setVulnerabilities(List<VulnerabilityVertex> vulnerabilities) {
        this.vulnerabilities = Optional.ofNullable(vulnerabilities).map(ArrayList::new).orElseGet(ArrayList::new);
    }
}
