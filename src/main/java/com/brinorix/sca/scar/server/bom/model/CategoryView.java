/*
 * Presents one category of a BOM, with an optional counter and a link to the components filed
 * under it; the owning BOM id is held only to build that link.
 */
package com.brinorix.sca.scar.server.bom.model;

import com.brinorix.sca.scar.server.api.resource.BomResource;
import com.brinorix.sca.scar.server.core.model.NamedView;
import com.brinorix.sca.scar.server.kpi.model.CounterView;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class CategoryView extends NamedView {
	
	/**
	 * Kept out of the JSON body but still read by the link expression through getBomId.
	 */
	@JsonIgnore
	private final String bomId;
	private final CounterView counter;
	
	/**
	 * The category's id, not its name, fills the categoryName path parameter.
	 */
	@InjectLinks({
		@InjectLink(
			rel = "components",
			resource = BomResource.class,
			method = "getCategoryComponents",
			bindings = {
				@Binding(name = "bomId", value = "${instance.bomId}"),
				@Binding(name = "categoryName", value = "${instance.id}")
			}
		)
	})
	private List<Link> links;
	
	public CategoryView(String originalId, String id, String name, String bomId) {
		// Leaves the counter null.
		this(originalId, id, name, bomId, null); 
	}
	
	public CategoryView(String originalId, String id, String name, String bomId, CounterView counter) {
		super(originalId, id, name);
		this.bomId = bomId;
		this.counter = counter;
	}

	public String getBomId() {
		return this.bomId;
	}

	public CounterView getCounter() {
		return this.counter;
	}

	public List<Link> getLinks() {
		return links;
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}

}
