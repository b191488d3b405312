/*
 * Holds everything a BOM exporter reads for one export: product, project and version metadata,
 * license policy, creation time and review step. It also carries the component, vulnerability and
 * license lists, KPIs, and file and component counts. notify forwards exporter events to the
 * export configuration, so progress reaches whatever that configuration notifies.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.bom.domain.BomExportConfiguration;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.kpi.model.KPIsView;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.scar.server.vulnerability.model.LightVulnerabilityView;

import java.time.Instant;
import java.util.List;

public class ExporterContext {
	/**
	 * The only collaborator here with behaviour; notify depends on it being non-null.
	 */
	private final BomExportConfiguration configuration;
	private final String product;
	private final String project;
	private final String version;
	private final String licensePolicy;
	private final Instant created;
	private final String reviewStep;
	/**
	 * The constructor stores the lists as the references passed in, so later changes by the caller
	 * show through these getters.
	 */
	private final List<ComponentView> components;
	private final List<LightVulnerabilityView> vulnerabilities;
	private final KPIsView kpIs;
	private final List<LicenseVertex> licenses;
	/**
	 * Boxed Long counts can be null, unlike a primitive, so readers must check before unboxing.
	 */
	private final Long fileCount;
	private final Long componentCount;

	public void notify(Event<BomExporterEvents.BomExporterVisitor> event) {
		configuration.notify(event);
	}

	public BomExportConfiguration getConfiguration() {
		return configuration;
	}

	public String getProduct() {
		return product;
	}

	public String getProject() {
		return project;
	}

	public String getVersion() {
		return version;
	}

	public String getLicensePolicy() {
		return licensePolicy;
	}

	public Instant getCreated() {
		return created;
	}

	public String getReviewStep() {
		return reviewStep;
	}

	public List<ComponentView> getComponents() {
		return components;
	}

	public List<LightVulnerabilityView> getVulnerabilities() {
		return vulnerabilities;
	}

	public KPIsView getKpIs() {
		return kpIs;
	}

	public List<LicenseVertex> getLicenses() {
		return licenses;
	}

	public Long getFileCount() {
		return fileCount;
	}

	public Long getComponentCount() {
		return componentCount;
	}

	/**
	 * Several adjacent String parameters (product, project, version, licensePolicy) share a type,
	 * so swapping two of them still compiles and silently mislabels the export.
	 */
	public ExporterContext(BomExportConfiguration configuration, String product, String project, String version,
			String licensePolicy, Instant created, String reviewStep, List<ComponentView> components,
			List<LightVulnerabilityView> vulnerabilities, KPIsView kpIs, List<LicenseVertex> licenses, Long fileCount,
			Long componentCount) {
		this.configuration = configuration;
		this.product = product;
		this.project = project;
		this.version = version;
		this.licensePolicy = licensePolicy;
		this.created = created;
		this.reviewStep = reviewStep;
		this.components = components;
		this.vulnerabilities = vulnerabilities;
		this.kpIs = kpIs;
		this.licenses = licenses;
		this.fileCount = fileCount;
		this.componentCount = componentCount;
	}

}
