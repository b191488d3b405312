/*
 * Operation request naming one component id and a SplitBy value, dispatched to a visitor through
 * accept.
 */
package com.brinorix.sca.scar.server.api.model.request.operation;

import java.util.Optional;

public class ComponentSplitRequest extends OperationRequest {
	private String id;
	private SplitBy by;

	@Override
	public void accept(final OperationRequestVisitor operationRequestVisitor) {
		// Dispatch is skipped when the visitor is null.
		Optional.ofNullable(operationRequestVisitor).ifPresent(visitor -> visitor.visit(this));
	}

	public String getId() {
		return id;
	}

	public SplitBy getBy() {
		return by;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setBy(SplitBy by) {
		this.by = by;
	}
}
