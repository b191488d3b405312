/*
 * Request payload holding a single BOM identifier, read and written through its accessors.
 */
package com.brinorix.sca.scar.server.api.model.request;

public class RecomputeKPIBaseRequest {
	private String bomId;

	public String getBomId() {
		return bomId;
	}

	public void setBomId(String bomId) {
		this.bomId = bomId;
	}
}
