/*
 * Replacement written for the SCAr project: stands in for the maker's semver library, which is not
 * available. Only the members SCAr calls are present.
 */
package com.brinorix.antepedia.tools.semverTool.internal;

/**
 * Turns a text into a value; invalid text throws IllegalArgumentException. Implementations are
 * stateless and thread-safe.
 */
public interface Parser<T> {

    T parse(String text);
}
