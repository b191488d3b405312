/*
 * One visit overload per OperationRequest subtype, chosen by the static type of the argument.
 */
package com.brinorix.sca.scar.server.api.model.request.operation;

public interface OperationRequestVisitor {

    void visit(ComponentMergeRequest request);

    void visit(ComponentSplitRequest request);

    void visit(MoveFileComponentRequest request);

    void visit(CreateFileComponentRequest request);
}
