/*
 * Tracks whether a value changed, but only after activate(); setEdited() marks an edit regardless
 * of activation. Once edited is true, no later record call resets it.
 */
package com.brinorix.sca.scar.server.orientdb.structure;

import java.util.Optional;
import java.util.function.Supplier;

public class EditRecorder {

    private boolean active = false;
    private boolean edited = false;

    public void activate() {
        this.active = true;
    }

    public boolean isEdited() {
        return this.edited;
    }

    public void setEdited() {
        this.edited = true;
    }

    public <T> void record(final T oldValue, final T newValue, final Supplier<T> defaultValue) {
        this.record(
                Optional.ofNullable(oldValue).orElseGet(defaultValue),
                Optional.ofNullable(newValue).orElseGet(defaultValue)
        );
    }

    public <T> void record(final T oldValue, final T newValue, final T defaultValue) {
        this.record(
                Optional.ofNullable(oldValue).orElse(defaultValue),
                Optional.ofNullable(newValue).orElse(defaultValue)
        );
    }

    /**
     * The public overloads substitute the default for nulls first, so record(null, "", "") counts
     * as unchanged while record("a", "b", "") marks an edit.
     */
    private <T> void record(final T oldValue, final T newValue) {
        if (this.active) {
            this.edited = this.edited || !oldValue.equals(newValue);
        }
    }

}
