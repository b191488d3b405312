/*
 * Typed wrapper over a role vertex in the graph, keeping the name, permission strings and role
 * type as document properties under the keys in Fields. Each setter passes its value to
 * setProperty together with a non-empty check, and isValid accepts a document only when it holds a
 * non-empty name.
 */
package com.brinorix.sca.scar.server.user.domain;

import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.user.structure.UserClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class UserRoleVertex extends Vertex<SCArVertexVisitor> {

	public static final class Fields {
		public static final String NAME        = "name";
		public static final String PERMISSIONS = "permissions";
		public static final String TYPE        = "type";
	}

	public UserRoleVertex() {
		super();
	}

	public UserRoleVertex(OVertexDocument vertex) {
		super(vertex);
	}

	@Override
	public VClassDefinition definition() {
		return UserClassDefinition.V.VUserRole;
	}

	@Override
	public void accept(SCArVertexVisitor visitor) {
		visitor.visit(this);
	}

	public String getName() {
		return this.getPropertyOrNull(Fields.NAME);
	}

	public void setName(String name) {
		this.setProperty(Fields.NAME, name, Predicates.notEmptyString());
	}

	public Set<String> getPermissions() {
		// Passes a fresh HashSet supplier as the fallback for when no permissions property is
		// stored.
		return this.getProperty(Fields.PERMISSIONS, HashSet<String>::new);
	}

	public void setPermissions(Set<String> permissions) {
		// OwnerWriter stores the dotted UserPermission names here.
		this.setProperty(Fields.PERMISSIONS, permissions, Predicates.notEmptyCollection());
	}

	public String getType() {
		// A role with no stored type is reported as CUSTOM.
		return this.getProperty(Fields.TYPE, UserRoleType.CUSTOM.name());
	}

	public void setType(String type) {
		this.setProperty(Fields.TYPE, type, Predicates.notEmptyString());
	}

	@Override
	protected Boolean isValid(OVertexDocument vertex) {
		// Checks that the name key is present first, then casts its value to String and rejects
		// null or empty names.
		return Optional.ofNullable(vertex)
			.filter(v -> v.getPropertyNames().contains(Fields.NAME))
			.map(v -> (String) v.getProperty(Fields.NAME))
			.filter(Predicates.notEmptyString())
			.isPresent();
	}
}
