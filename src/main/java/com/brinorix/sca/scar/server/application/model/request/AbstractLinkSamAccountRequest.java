package com.brinorix.sca.scar.server.application.model.request;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.ws.rs.core.Response;

/**
 * Body of POST application/initialize: "type" is "new" (sign up a new SAM account) or "existing"
 * (link an existing one).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // "type" selects the subclass. Each subclass's linkSamAccount calls the matching visitor
        // method and returns that method's Response.
        @JsonSubTypes.Type(value = LinkNewSamAccountRequest.class, name = "new"),
        @JsonSubTypes.Type(value = LinkExistingSamAccountRequest.class, name = "existing")
})
public abstract class AbstractLinkSamAccountRequest {

    public abstract Response linkSamAccount(LinkSamAccountRequestVisitor visitor);

    // Has one method per subtype; a new subtype needs a method here and a name in @JsonSubTypes.
    public interface LinkSamAccountRequestVisitor {

        Response linkNewSamAccount(LinkNewSamAccountRequest request);

        Response linkExistingSamAccount(LinkExistingSamAccountRequest request);
    }
}
