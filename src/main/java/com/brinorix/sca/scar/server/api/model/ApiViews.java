package com.brinorix.sca.scar.server.api.model;

import java.util.Optional;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.server.model.Resource;

/**
 * A set of helpers to construct {@link Link} from {@link Resource}s.
 * 
 */
public final class ApiViews {
	/**
	 * Utility holder only; instantiating it, even by reflection, fails at once.
	 */
	private ApiViews() {
		throw new AssertionError();
	}

	/**
	 * Build a new {@link Link} from the given resource, with a path composed as follow : <code>{application root}/{resource root path}</code>.
	 * <p>
	 * Resulting {@link Link} will have its relationship filled, using the given {@link Resource} name.
	 * 
	 * @param applicationPath
	 *            path to application root.
	 * @param resource
	 *            the resource to interpret, must not be <code>null</code>.
	 * @return a new {@link Link} from the given resource.
	 */
	public static Link fromResource(final String applicationPath, final Resource resource) {
		// A null resource is rejected up front with IllegalArgumentException rather than failing
		// later inside the path join.
		Optional.ofNullable(resource).orElseThrow(IllegalArgumentException::new);
		// Segments are joined with a single slash, so "api" and "boms" give "api/boms"; a trailing
		// slash on the application path yields a double slash. The resource name becomes the
		// link's rel.
		return Link.fromPath(String.join("/", applicationPath, resource.getPath()))//
				.rel(resource.getName())//
				.build();
	}
}
