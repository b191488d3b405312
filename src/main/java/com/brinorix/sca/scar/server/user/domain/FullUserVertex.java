/*
 * A user vertex that also carries its role, rebuilt on the same underlying database document as
 * the given user.
 */
package com.brinorix.sca.scar.server.user.domain;

import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.util.java.Args;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Optional;

public class FullUserVertex extends UserVertex {

	private UserRoleVertex userRole;

	public FullUserVertex(UserVertex vertex, UserRoleVertex userRole) {
		// A null user, or one with no underlying vertex, empties the Optional and throws
		// IllegalArgumentException before the role is checked.
		super(
			Optional.ofNullable(vertex)
				.map(Vertex::getVertex)
				.map(OVertexDocument.class::cast)
				.orElseThrow(IllegalArgumentException::new)
		);
		this.userRole = Args.notNull(userRole);
	}

	public UserRoleVertex getUserRole() {
		return userRole;
	}

	public void setUserRole(UserRoleVertex userRole) {
		this.userRole = Args.notNull(userRole);
	}
}
