package com.brinorix.sca.scar.server.analyzer.structure;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A package dependency declared in a file (pom.xml, package-lock.json, ...). Equality is on the
 * declared name, SCA project, version and declaring file node, not on the owning component, so a
 * snippet keeps its hash when it is moved.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "component")
@EqualsAndHashCode(exclude = "component")
public class Snippet {

    private String name;
    private String scaProject;
    private String scaVersion;
    private FileNode fromFile;
    private Component component;

    /**
     * Same contract as FileElement.move: leaves the current component and joins the given one.
     */
    public void move(final Component component) {
        // The snippet must already have a component, or getComponent() is null here. Its hash
        // ignores the component, so the hash does not change across these three steps.
        getComponent().removeSnippet(this);
        setComponent(component);
        component.addSnippet(this);
    }
}
