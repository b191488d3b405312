/*
 * Copies a BOM component, with the files and snippets not already in the catalog, into the central
 * catalog BOM, and links the original component to the copy. The lookups run first, outside any
 * transaction: the component with its licenses and vulnerabilities, and its files and snippets
 * filtered through the isInCatalog checks. All writes then run in a single
 * centralDao.withTransaction block. The isInCatalog overloads find other vertices with the same
 * SHA-256, or the same name and version, and test whether any BOM holding them is the catalog.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.CentralDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.dao.FolderDao;
import com.brinorix.sca.scar.server.bom.dao.SnippetDao;
import com.brinorix.sca.scar.server.bom.domain.BomComponentVertex;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.FolderVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class CatalogWriter {
	private final BomDao bomDao;
	private final CentralDao centralDao;
	private final ComponentDao componentDao;
	private final SnippetDao snippetDao;
	private final FileDao fileDao;
	private final FolderDao folderDao;

	public CatalogWriter(BomDao bomDao, CentralDao centralDao, ComponentDao componentDao, SnippetDao snippetDao,
			FileDao fileDao, FolderDao folderDao) {
		this.bomDao = bomDao;
		this.centralDao = centralDao;
		this.componentDao = componentDao;
		this.snippetDao = snippetDao;
		this.fileDao = fileDao;
		this.folderDao = folderDao;
	}

	/**
	 * Copies a component found by id into the catalog BOM, together with its licenses,
	 * vulnerabilities, files and snippets. Throws NoSuchElementException if the id is unknown.
	 */
	public void addComponentToCatalog(String componentId) {
		BomComponentVertex bomComponent = componentDao.findByIdWithLV(componentId).orElseThrow(NoSuchElementException::new);
		Collection<LicenseVertex> licensesToAdd = bomComponent.getLicenses();
		Collection<VulnerabilityVertex> vulnerabilitiesToAdd = bomComponent.getVulnerabilities();
		// Files whose SHA-256 content already belongs to the catalog under another vertex are
		// dropped, which avoids duplicate catalog copies.
		List<FileVertex> filesToAdd = fileDao.findByComponentWithLicense(bomComponent.getId()).stream().filter(f -> !isInCatalog(f)).collect(Collectors.toList());
		List<SnippetVertex> snippetsToAdd = snippetDao.findByComponent(bomComponent.getId()).stream().filter(s -> !isInCatalog(s)).collect(Collectors.toList());
		// When nothing new remains, the method returns before marking or copying the component, so
		// its licenses and vulnerabilities are not copied either.
		if(filesToAdd.isEmpty() && snippetsToAdd.isEmpty()) {
			//nothing to add to catalog
			return;
		}
		// getCatalog may return null; the Optional turns that into NoSuchElementException before
		// any transaction opens.
		BomVertex catalog = Optional.ofNullable(centralDao.getCatalog()).orElseThrow(NoSuchElementException::new);
		centralDao.withTransaction(session -> {
			// A catalog without a root folder makes the transaction fail with
			// IllegalStateException before anything is written.
			FolderVertex catalogRoot = bomDao.findRootNode(catalog.getId(), session).orElseThrow(IllegalStateException::new);
			
			// The original component is re-tagged with source CATALOG and saved in the same
			// transaction as its copy.
			bomComponent.setSource(BomSource.CATALOG.name());
			componentDao.save(bomComponent, session);
			
			// The copy is saved as a separate vertex, and all license, vulnerability, file and
			// snippet edges below attach to the copy, not to the original.
			ComponentVertex catalogComponent = bomComponent.copy();
			componentDao.save(catalogComponent, session);
			
			licensesToAdd.forEach(l -> componentDao.addLicense(catalogComponent, l, session));
			vulnerabilitiesToAdd.forEach(v -> componentDao.addVulnerability(catalogComponent, v, session));
			filesToAdd.forEach(f -> {
				FileVertex copiedFile = f.copy();
				// Every copied file gets path "/" and hangs directly under the catalog root, so
				// the component's original folder structure is flattened.
				copiedFile.setPath("/");
				fileDao.save(copiedFile, session);
				f.getLicenses().forEach(l -> fileDao.addLicense(copiedFile, l, session));
				componentDao.addFile(catalogComponent, copiedFile, session);
				folderDao.addChild(catalogRoot, copiedFile, session);
			});
			snippetsToAdd.forEach(s -> {
				// The snippet is rebuilt from its name, scaId and version only, and unlike files
				// it is not attached to any folder.
				SnippetVertex copiedSnippet = new SnippetVertex(s.getName());
				copiedSnippet.setScaId(s.getScaId());
				copiedSnippet.setVersion(s.getVersion());
				snippetDao.save(copiedSnippet, session);
				componentDao.addSnippet(catalogComponent, copiedSnippet, session);
			});
			// The copy joins the catalog under the original's category; the EFrom edge then
			// connects the original component to the copy.
			bomDao.addComponent(catalog, catalogComponent, bomComponent.getCategory(), session);
			componentDao.link(bomComponent, catalogComponent, BOMClassDefinition.E.EFrom, session);
		});
	}
	
	private boolean isInCatalog(FileVertex fileVertex) {
		// AtomicBoolean lets the lambda set the flag. For example, file A with hash X returns true
		// when another file B with hash X sits in a catalog BOM; A itself is skipped by id.
		AtomicBoolean result = new AtomicBoolean(false);
		fileDao.findBySha256(fileVertex.getSha256())
		.stream()
		.filter(f -> !f.getId().equals(fileVertex.getId()))
		.map(f -> bomDao.findByFile(f.getId()))
		.forEach(b -> b.filter(BomVertex::isCatalog).ifPresent(p -> result.set(true)));
		
		return result.get();
	}
	
	private boolean isInCatalog(SnippetVertex snippetVertex) {
		// Same check as the file overload, but matching snippets by equal name and version instead
		// of by hash.
		AtomicBoolean result = new AtomicBoolean(false);
		snippetDao.findByNameAndVersion(snippetVertex.getName(), snippetVertex.getVersion())
		.stream()
		.filter(s -> !s.getId().equals(snippetVertex.getId()))
		.map(s -> bomDao.findBySnippet(s.getId()))
		.forEach(b -> b.filter(BomVertex::isCatalog).ifPresent(p -> result.set(true)));
		
		return result.get();
	}
}
