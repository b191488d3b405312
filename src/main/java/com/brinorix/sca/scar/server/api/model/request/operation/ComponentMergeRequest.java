/*
 * Operation request carrying the component ids to merge, plus a name, a description and a selected
 * id, handed to a visitor through accept.
 */
package com.brinorix.sca.scar.server.api.model.request.operation;

import java.util.List;
import java.util.Optional;

public class ComponentMergeRequest extends OperationRequest {
	/**
	 * Kept exactly as the setter receives it, possibly null, with no copy or validation.
	 */
	private List<String> ids;
	private String name;
	private String description;
	private String selectedId;

	@Override
	public void accept(final OperationRequestVisitor operationRequestVisitor) {
		// A null visitor is ignored; otherwise the visit overload for ComponentMergeRequest runs
		// with this request.
		Optional.ofNullable(operationRequestVisitor).ifPresent(visitor -> visitor.visit(this));
	}

	public List<String> getIds() {
		return ids;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getSelectedId() {
		return selectedId;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
	}
}
