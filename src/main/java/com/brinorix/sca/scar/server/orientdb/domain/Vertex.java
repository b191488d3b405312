/*
 * Wraps an OrientDB vertex document as a typed domain object whose class name must match the
 * subclass's definition(). Subclasses read and write properties through the protected getters and
 * setters, which fall back to defaults and skip null or filtered values. Subclasses may narrow
 * which documents are accepted by overriding isValid(OVertexDocument). An EditRecorder, reachable
 * from subclasses through getEditRecorder(), tracks whether content changed once recordEdit() has
 * been called.
 */
package com.brinorix.sca.scar.server.orientdb.domain;

import com.brinorix.sca.scar.server.orientdb.structure.EditRecorder;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.util.java.Predicates;
import com.brinorix.sca.util.java.Suppliers;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.OVertex;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

public abstract class Vertex<VISITOR extends VertexVisitor> implements Serializable, VertexVisitable<VISITOR> {

    private final OVertexDocument vertex;
    private final EditRecorder editRecorder;

    protected Vertex() {
        this.vertex = new OVertexDocument();
        this.vertex.setClassName(definition().name());
        editRecorder = new EditRecorder();
    }

    /**
     * Accepts an existing document only when it is non-null, its class name equals
     * definition().name() and isValid(document) holds; otherwise it fails with the "invalid vertex
     * or vertex type" error.
     */
    protected Vertex(final OVertexDocument vertex) {
        this.vertex = Optional.ofNullable(vertex)
                .filter(v -> definition().name().equals(v.getClassName()))
                .filter(this::isValid)
                .orElseThrow(Suppliers.illegalArgument("invalid vertex or vertex type"));
        this.editRecorder = new EditRecorder();
    }

    public String getId() {
        return this.getORID().toString();
    }

    public ORID getORID() {
        return this.getVertex().getIdentity();
    }

    /**
     * Rechecks the same two conditions the wrapping constructor enforces, so it reports false if
     * the document's class name no longer matches the definition.
     */
    public final Boolean isValid() {
        return this.isValid(this.vertex) &&
                definition().name().equals(this.vertex.getClassName());
    }

    public abstract VClassDefinition definition();

    public final OVertex getVertex() {
        return this.vertex;
    }

    public void recordEdit() {
        this.editRecorder.activate();
    }

    public boolean isContentEdited() {
        return this.editRecorder.isEdited();
    }

    public void setContentEdited() {
        this.editRecorder.setEdited();
    }

    /**
     * A null property name yields an empty result, so the public getters return their default.
     */
    private <T> Optional<T> getOptionalProperty(final String property) {
        return Optional.ofNullable(property).map(this.vertex::getProperty);
    }

    protected final <T> void setProperty(final String property, final T value) {
        this.setProperty(property, value, null);
    }

    /**
     * The name must pass Predicates.notEmptyString or an IllegalArgumentException is thrown. A
     * null value writes nothing and leaves any stored value in place, and a null filter accepts
     * every value. For example, setProperty("size", -1, v -> v >= 0) leaves size unchanged.
     */
    protected final <T> void setProperty(final String property, final T value, final Predicate<T> filter) {
        Optional.ofNullable(property)
                .filter(Predicates.notEmptyString())
                .orElseThrow(IllegalArgumentException::new);

        Optional.ofNullable(value)
                .filter(Optional.ofNullable(filter).orElseGet(() -> t -> true))
                .ifPresent(t -> this.vertex.setProperty(property, value));
    }

    protected final <T> T getPropertyOrNull(final String property) {
        return this.getProperty(property, (T) null);
    }

    protected final <T> T getProperty(final String property, final T defaultValue) {
        return this.<T>getOptionalProperty(property).orElse(defaultValue);
    }

    protected final <T> T getProperty(final String property, final Supplier<T> defaultValue) {
        return this.<T>getOptionalProperty(property).orElseGet(defaultValue);
    }

    protected Boolean isValid(final OVertexDocument vertex) {
        return true;
    }

    protected EditRecorder getEditRecorder() {
        return this.editRecorder;
    }
}
