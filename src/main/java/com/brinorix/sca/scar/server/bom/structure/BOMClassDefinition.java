/*
 * Declares the OrientDB graph schema for BOM data as three enums: vertex classes (V), each bound
 * to the domain type that wraps its records; edge classes (E), arranged in a parent hierarchy; and
 * indexes (I). Each constant's describe creates its class or index in a session, or returns the
 * one already there, so running the schema setup again does not create duplicates. Declaration
 * order places each edge parent before its children. I.IFileSha256 reads the VFile class through
 * session.getClass, so V must be described before I.
 */
package com.brinorix.sca.scar.server.bom.structure;

import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.CentralVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.FolderVertex;
import com.brinorix.sca.scar.server.bom.domain.ProductVertex;
import com.brinorix.sca.scar.server.bom.domain.ProjectVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.domain.NamedVertex;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.ClassDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.EClassDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.IndexDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.PropertyDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.Suppliers;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.lang.reflect.Constructor;
import java.util.Optional;

public final class BOMClassDefinition {

	/**
	 * Throwing here stops the holder from being instantiated, even through reflection.
	 */
	private BOMClassDefinition() {
		throw new AssertionError();
	}

	/**
	 * Each constant's name is the class name in the database, and its domain type is what
	 * newInstance builds. Every constant declares the system V class as its parent.
	 */
	public static enum V implements VClassDefinition {
		VCentral(CentralVertex.class, VClassDefinition.System.V),
		VBom(BomVertex.class, VClassDefinition.System.V),
		VComponent(ComponentVertex.class, VClassDefinition.System.V),
		VLicense(LicenseVertex.class, VClassDefinition.System.V),
		VLicensePolicy(LicensePolicyVertex.class, VClassDefinition.System.V),
		VProduct(ProductVertex.class, VClassDefinition.System.V),
		VProject(ProjectVertex.class, VClassDefinition.System.V),
		VFile(FileVertex.class, VClassDefinition.System.V),
		VFolder(FolderVertex.class, VClassDefinition.System.V),
		VVulnerability(VulnerabilityVertex.class, VClassDefinition.System.V),
		VSnippet(SnippetVertex.class, VClassDefinition.System.V),
		;

		/**
		 * Kept for the NamedVertex check in describe; the constructor below serves newInstance.
		 */
		private final Class<? extends Vertex<?>> domainType;
		private final Constructor<? extends Vertex<?>> domain;
		private final VClassDefinition parent;

		private V(Class<? extends Vertex<?>> domain, VClassDefinition parent) {
			this.parent = parent;
			this.domainType = domain;
			// The (OVertexDocument) constructor is looked up once, when the enum initializes. A
			// null domain class gives IllegalArgumentException, and a domain type without that
			// constructor makes getDeclaredConstructor throw during that initialization.
			this.domain = Optional.ofNullable(domain)
			                  .map(Functions.forwardThrowable(c -> c.<Vertex<?>>getDeclaredConstructor(OVertexDocument.class)))
			                  .orElseThrow(IllegalArgumentException::new);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <DOMAIN extends Vertex<?>> DOMAIN newInstance(OVertexDocument vertexDocument) {
			// Wraps the record in a new domain object through the cached constructor, and a null
			// record gives IllegalArgumentException. The cast is unchecked, so a caller expecting
			// the wrong DOMAIN type fails with ClassCastException where it assigns the result.
			return (DOMAIN) Optional.ofNullable(vertexDocument)
			                    .map(Functions.forwardThrowable(this.domain::newInstance))
			                    .orElseThrow(Suppliers.illegalArgument("vertex document is mandatory"));
		}

		@Override
		public OClass describe(final ODatabaseSession session) {
			// Creates a class named after the constant, with the parent's name as superclass, or
			// the system V class when there is no parent; an existing class is returned unchanged.
			OClass clazz = session.createClassIfNotExist(name(), parent().map(ClassDefinition::name).orElseGet(VClassDefinition.System.V::name));
			// Only vertex classes whose domain type implements NamedVertex get the name property.
			if (NamedVertex.class.isAssignableFrom(domainType)) {
				PropertyDefinition.createNameProperty(clazz);
			}
			return clazz;
		}

		@Override
		public Optional<VClassDefinition> parent() {
			return Optional.ofNullable(parent);
		}
	}

	/**
	 * Edge classes: EPolicyUnknown, EPolicyOk, EPolicyNo and EPolicyConditional extend
	 * EPolicyStatus, and ERoot through EDeclaredBy extend ELink. Each parent is declared before
	 * its children.
	 */
	public static enum E implements EClassDefinition {
		ECatalog(EClassDefinition.System.E),
		/**
		 * The constant body is an anonymous subclass, so super.describe here first creates the
		 * class as E.describe does and then adds the name property.
		 */
		ECategory(EClassDefinition.System.E) {
			@Override
			public OClass describe(ODatabaseSession session) {
				return PropertyDefinition.createNameProperty(super.describe(session));
			}
		},
		EVersion(EClassDefinition.System.E) {
			@Override
			public OClass describe(ODatabaseSession session) {
				return PropertyDefinition.createNameProperty(super.describe(session));
			}
		},
		EDefaultPolicy(EClassDefinition.System.E),
		EPolicy(EClassDefinition.System.E),
		EPolicyStatus(EClassDefinition.System.E),
		EPolicyUnknown(EPolicyStatus),
		EPolicyOk(EPolicyStatus),
		EPolicyNo(EPolicyStatus),
		EPolicyConditional(EPolicyStatus),
		ELink(EClassDefinition.System.E),
		ERoot(ELink),
		ELicense(ELink),
		EVulnerability(ELink),
		EChild(ELink),
		EPart(ELink),
		EContains(ELink),
		EDeclaredBy(ELink),
		EFrom(EClassDefinition.System.E),
		;

		private final EClassDefinition parent;

		private E(EClassDefinition parent) {
			this.parent = parent;
		}

		@Override
		public OClass describe(final ODatabaseSession session) {
			// Same naming and superclass rule as V.describe, with the system E class as fallback
			// and no extra properties.
			return session.createClassIfNotExist(name(), parent().map(ClassDefinition::name).orElseGet(EClassDefinition.System.E::name));
		}

		@Override
		public Optional<EClassDefinition> parent() {
			return Optional.ofNullable(parent);
		}

	}

	/**
	 * The index is named after the constant and is built on forProperty of forClass.
	 */
	public static enum I implements IndexDefinition {
		IFileSha256(V.VFile, "sha256", OType.STRING, OClass.INDEX_TYPE.NOTUNIQUE_HASH_INDEX),;

		private final VClassDefinition forClass;
		private final String forProperty;
		private final OType propertyType;
		private final OClass.INDEX_TYPE type;

		private I(final VClassDefinition forClass, final String forProperty, final OType propertyType, final OClass.INDEX_TYPE type) {
			this.forClass = forClass;
			this.forProperty = forProperty;
			this.propertyType = propertyType;
			this.type = type;
		}

		@Override
		public OIndex describe(final ODatabaseSession session) {
			// If forClass already has an index with this constant's name, that index is returned.
			// Otherwise the property is created with propertyType and then indexed with type.
			// Checking by name first keeps a repeated setup from adding a second index.
			return session.getClass(forClass.name()).getIndexes().stream()
			       .filter(i -> i.getName().equals(name()))
			       .findFirst()
			       .orElseGet(() -> PropertyDefinition.createOtherProperty(session.getClass(forClass.name()), forProperty, propertyType).createIndex(name(), type, forProperty));
		}

	}

}
