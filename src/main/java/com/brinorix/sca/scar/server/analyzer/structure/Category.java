package com.brinorix.sca.scar.server.analyzer.structure;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Setters come from Lombok, but the explicit setType replaces the one Lombok would generate for
 * that field.
 */
@Setter
@NoArgsConstructor
public class Category {

    private DefaultCategory type;
    private List<Component> components = new ArrayList<>();

    public Category(final DefaultCategory type) {
        this();
        this.type = type;
    }

    /**
     * The given list is kept as is, not copied, and every component in it is pointed back at this
     * category.
     */
    public Category setComponents(final @NotNull List<Component> components) {
        this.components = components;
        this.components.forEach(c -> c.setCategory(this));
        return this;
    }

    /**
     * A null source matches any source. A null name throws NullPointerException, and a component
     * without a name never matches.
     */
    public Component getComponent(final String name, final BomSource from) {
        return getComponents()
                .stream()
                .filter(c -> name.equals(c.getName()))
                .filter(c -> from == null || from.equals(c.getSource()))
                .findAny()
                .orElse(null);
    }

    /**
     * A null or empty version matches any version; otherwise the component's versions set must
     * contain it exactly.
     */
    public Component getComponentWithVersion(final String name, final String version, final BomSource from) {
        return getComponents()
                .stream()
                .filter(c -> name.equals(c.getName()))
                .filter(c -> version == null || version.isEmpty() || c.getVersions().contains(version))
                .filter(c -> from == null || from.equals(c.getSource()))
                .findAny()
                .orElse(null);
    }

    /**
     * The back-reference is set before the component is appended, so every listed component points
     * to its category.
     */
    public Category addComponent(final Component component) {
        component.setCategory(this);
        getComponents().add(component);
        return this;
    }

    /**
     * Drops components that have neither files nor snippets.
     */
    public void clean() {
        getComponents().removeIf(Component::isEmpty);
    }

    public void remove(final Component component) {
        getComponents().remove(component);
    }

    /**
     * Get or create the requested component in this category.
     *
     * @param name       The requested component's name
     * @param scaId      The SCA ID
     * @param from       The requested component's source
     * @param override   If true, create a new component even when one exists, unless the existing one comes from SCA
     * @return The requested {@link Component}
     */

    public Component getOrCreateComponent(final String name, final String scaId, final BomSource from, final boolean override) {
        // When override is true and the existing component is not from SCA, a second component
        // with the same name is added next to it. The new component gets no source, so a later
        // lookup with a non-null source will not find it.
        Component result = getComponent(name, from);
        if (result == null || (override && !BomSource.SCA.equals(result.getSource()))) {
            result = new Component();
            result.setName(name);
            result.setScaId(scaId);
            addComponent(result);
        }
        return result;
    }

    /**
     * Get or create a component matching the requested name and version in this category.
     *
     * @param name     The requested component's name
     * @param version  The requested component's version
     * @param from     The requested component's source
     * @param override If true, create a new component even when one exists, unless the existing one comes from SCA
     * @return The requested {@link Component}
     */
    public Component getOrCreateComponentWithVersion(final String name, final String version, final BomSource from, final boolean override) {
        // As in getOrCreateComponent, but neither the version nor the SCA ID is set on the new
        // component, so a lookup with the same version may still miss it.
        Component result = getComponentWithVersion(name, version, from);
        if (result == null || (override && !BomSource.SCA.equals(result.getSource()))) {
            result = new Component();
            result.setName(name);
            addComponent(result);
        }
        return result;
    }

	/* Getters */

    public DefaultCategory getType() {
        return type;
    }

    public List<Component> getComponents() {
        return components;
    }

	public void setType(DefaultCategory type) {
		this.type = type;
	}

}
