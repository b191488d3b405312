/*
 * Catalog request carrying a policy identifier, dispatched through the visitor pattern.
 */
package com.brinorix.sca.scar.server.api.model.request.catalog;

public class ChangePolicyRequest extends CatalogRequest {
	private String policyId;

	@Override
	public void accept(CatalogRequestVisitor visitor) {
		// Runs the visitor's overload for ChangePolicyRequest; a null visitor throws
		// NullPointerException here.
		visitor.visit(this);
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}
}
