/*
 * Typed wrapper over a user vertex whose email, password, enabled flag and owner flag are kept as
 * document properties under the keys in Fields. String setters pass a non-empty check to
 * setProperty, and isValid accepts a document only when it has a non-empty email, so the email is
 * the one required field.
 */
package com.brinorix.sca.scar.server.user.domain;

import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.user.structure.UserClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.brinorix.sca.util.java.Predicates;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Optional;

public class UserVertex extends Vertex<SCArVertexVisitor> {

	public static final class Fields {
		public static final String EMAIL    = "email";
		public static final String PASSWORD = "password";
		public static final String ENABLED  = "enabled";
		public static final String OWNER    = "owner";
	}

	public UserVertex() {
		super();
	}

	public UserVertex(OVertexDocument vertex) {
		super(vertex);
	}

	@Override
	public VClassDefinition definition() {
		return UserClassDefinition.V.VUser;
	}

	@Override
	public void accept(SCArVertexVisitor visitor) {
		visitor.visit(this);
	}

	public String getEmail() {
		return this.getPropertyOrNull(Fields.EMAIL);
	}

	public void setEmail(String email) {
		this.setProperty(Fields.EMAIL, email, Predicates.notEmptyString());
	}

	public String getPassword() {
		return this.getPropertyOrNull(Fields.PASSWORD);
	}

	public void setPassword(String password) {
		// This setter stores whatever string it receives; OwnerWriter passes in an already encoded
		// password.
		this.setProperty(Fields.PASSWORD, password, Predicates.notEmptyString());
	}

	public boolean isEnabled() {
		// A user with no stored enabled flag is treated as enabled.
		return this.getProperty(Fields.ENABLED, true);
	}

	public void setEnabled(boolean enabled) {
		this.setProperty(Fields.ENABLED, enabled);
	}

	public boolean isOwner() {
		// A missing owner flag defaults to false, so a user reports as owner only when the flag
		// was explicitly set.
		return this.getProperty(Fields.OWNER, false);
	}

	public void setOwner(boolean owner) {
		this.setProperty(Fields.OWNER, owner);
	}

	@Override
	protected Boolean isValid(OVertexDocument vertex) {
		// Requires the email key to be present before casting its value, then rejects null or
		// empty strings.
		return Optional.ofNullable(vertex)
			.filter(v -> v.getPropertyNames().contains(Fields.EMAIL))
			.map(v -> (String) v.getProperty(Fields.EMAIL))
			.filter(Predicates.notEmptyString())
			.isPresent();
	}
}
