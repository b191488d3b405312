/*
 * Operation request listing file ids and a destination id, dispatched to an
 * OperationRequestVisitor through accept.
 */
package com.brinorix.sca.scar.server.api.model.request.operation;

import java.util.List;
import java.util.Optional;

public class MoveFileComponentRequest extends OperationRequest {
	/**
	 * Stored by reference, just as the setter receives it.
	 */
	private List<String> fileIds;
	private String destinationId;

	@Override
	public void accept(final OperationRequestVisitor operationRequestVisitor) {
		// A null visitor does nothing; otherwise the overload for this type is chosen at compile
		// time from this.
		Optional.ofNullable(operationRequestVisitor).ifPresent(visitor -> visitor.visit(this));
	}

	public List<String> getFileIds() {
		return fileIds;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public void setFileIds(List<String> fileIds) {
		this.fileIds = fileIds;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}
}
