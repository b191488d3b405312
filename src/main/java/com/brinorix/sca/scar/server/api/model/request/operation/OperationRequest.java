/*
 * Jackson picks the concrete request class from the "type" property of the JSON body. accept hands
 * the request to an OperationRequestVisitor, which has one visit overload per subtype, so a
 * handler can act on each operation without instanceof checks.
 */
package com.brinorix.sca.scar.server.api.model.request.operation;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Body of POST operations; "type" is "merge", "split", "move" or "create".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ComponentMergeRequest.class, name = "merge"),
        @JsonSubTypes.Type(value = ComponentSplitRequest.class, name = "split"),
        @JsonSubTypes.Type(value = MoveFileComponentRequest.class, name = "move"),
        @JsonSubTypes.Type(value = CreateFileComponentRequest.class, name = "create")
})
public abstract class OperationRequest {

    public abstract void accept(OperationRequestVisitor visitor);
}
