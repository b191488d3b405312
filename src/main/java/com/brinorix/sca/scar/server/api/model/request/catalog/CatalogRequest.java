/*
 * Reads the "type" member to pick the request subclass, and hands the request to a visitor through
 * accept, so each caller handles every kind of catalog change in its own visitor.
 */
package com.brinorix.sca.scar.server.api.model.request.catalog;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Body of PATCH catalogs/central; "type" is "add", "remove" or "change-policy".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AddRequest.class, name = "add"),
        @JsonSubTypes.Type(value = RemoveRequest.class, name = "remove"),
        @JsonSubTypes.Type(value = ChangePolicyRequest.class, name = "change-policy")
})
public abstract class CatalogRequest {

    // Shared by all three kinds of request; it lists the components to act on.
    private List<String> componentIds;

    public abstract void accept(CatalogRequestVisitor visitor);

    public List<String> getComponentIds() {
        return componentIds;
    }

    public void setComponentIds(List<String> componentIds) {
        this.componentIds = componentIds;
    }

    // One overload per subtype, so adding a subtype also needs a new method here.
    public interface CatalogRequestVisitor {

        void visit(AddRequest request);

        void visit(RemoveRequest request);

        void visit(ChangePolicyRequest request);
    }
}
