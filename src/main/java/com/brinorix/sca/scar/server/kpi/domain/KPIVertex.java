/*
 * Keeps a BOM's KPIs as properties of a VKPI graph vertex, one property per KPI named after its
 * enum constant. Scalar KPIs are stored as Long counts and aggregated KPIs as string-to-number
 * maps; each pair of add/get methods writes and reads the same property name.
 */
package com.brinorix.sca.scar.server.kpi.domain;

import com.brinorix.sca.scar.server.kpi.structure.KPIClassDefinition;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The KPIs of a BOM: counters and aggregated maps, each stored under its KPI name.
 */
public class KPIVertex extends Vertex<SCArVertexVisitor> {

    public KPIVertex() {
        super();
    }

    public KPIVertex(OVertexDocument vertex) {
        super(vertex);
    }

    @Override
    public VClassDefinition definition() {
        return KPIClassDefinition.V.VKPI;
    }

    public void addKPI(KPI kpi, Long value) {
        setProperty(kpi.name(), value);
    }

    public Long getKPI(KPI kpi, Long defaultValue) {
        // The value is read as any Number and widened to long, so a count stored as Integer still
        // reads back; a missing or null property gives defaultValue.
        return Optional.ofNullable(this.<Number>getPropertyOrNull(kpi.name())).map(Number::longValue).orElse(defaultValue);
    }

    public void addAggregatedKPI(KPI kpi, Map<String, Number> values) {
        // The map is copied into a LinkedHashMap, which keeps the caller's key order and separates
        // the stored map from later changes to the argument; a null map stores null.
        setProperty(kpi.name(), Optional.ofNullable(values).map(LinkedHashMap::new).orElse(null));
    }

    public Map<String, Number> getAggregatedKPI(KPI kpi, Map<String, Number> defaultValue) {
        return getProperty(kpi.name(), defaultValue);
    }

    @Override
    public void accept(SCArVertexVisitor visitor) {
        // Double dispatch: the visitor's overload for KPIVertex is the one chosen.
        visitor.visit(this);
    }
}
