/*
 * Holds an optional component version filter that JAX-RS fills from the request's cv query
 * parameter.
 */
package com.brinorix.sca.scar.server.api.model;

import javax.ws.rs.QueryParam;

public class DependenciesFilter {

	@QueryParam("cv")
	private String componentVersion = null;

	public String getComponentVersion() {
		return componentVersion;
	}

	public void setComponentVersion(String componentVersion) {
		this.componentVersion = componentVersion;
	}

}
