/*
 * Imports a CycloneDX SBOM file, in JSON or XML, into the analyzer's Bom structure. scan reads the
 * file at the configured source path into a CdxSbom, then processBom attaches a root FileNode and
 * walks each top-level component. Vulnerabilities are resolved first into a map keyed by id. The
 * database is tried first, then the data API, then the SBOM's own ratings, so that processLibrary
 * can link components to them through their bom-ref. processLibrary turns one component into a
 * Component, places it in a category and in the folder tree, and recurses into nested files and
 * libraries. The Bom given to the constructor is the state every step writes into: root node,
 * categories and vulnerabilities.
 */
package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomCreatorEvents;
import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain.CdxComponent;
import com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain.CdxComponentExtRef;
import com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain.CdxLicense;
import com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain.CdxLicenseChoice;
import com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain.CdxProperty;
import com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain.CdxSbom;
import com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain.CdxVulnerability;
import com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain.CdxVulnerabilityAffect;
import com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain.CdxVulnerabilityRating;
import com.brinorix.sca.scar.server.analyzer.scanner.cyclonedx.domain.CdxVulnerabilityReference;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.analyzer.structure.Category;
import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.analyzer.structure.FileElement;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.License;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;
import com.brinorix.sca.scar.server.analyzer.structure.Vulnerability;
import com.brinorix.sca.scar.server.bom.exception.CycloneDxParsingException;
import com.brinorix.sca.scar.server.bom.handler.AnalyzerBomFetcher;
import com.brinorix.sca.scar.server.cyclonedx.domain.CdxFileProperty;
import com.brinorix.sca.scar.server.cyclonedx.domain.CdxLibraryProperty;
import com.brinorix.sca.scar.server.sam.domain.data.ScaVulnerability;
import com.brinorix.sca.scar.server.sam.requester.DataApiRequester;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityLevel;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.groovy.util.Maps;
import org.cyclonedx.model.Hash;
import org.cyclonedx.model.vulnerability.Vulnerability.Rating;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import static com.brinorix.sca.scar.server.util.Fields.field;

public class CycloneDxScanner extends Scanner {
	private static final Logger LOGGER = SCALoggerFactory.getLogger(CycloneDxScanner.class);
	private static final String EXT_JSON = "json";
	private static final String CDX_FILE = "file";
	private static final String CDX_LIBRARY = "library";
	private static final String DEFAULT_PACKAGE_FILE_NAME = "SBOM-packages-source";
	/**
	 * The Bom that scan fills in; the root node, categories and vulnerabilities built below all
	 * end up here.
	 */
	private final Bom bom;
	/**
	 * Consulted first for each vulnerability id. A hit is returned as it is and is not added to
	 * bom.
	 */
	private final AnalyzerBomFetcher dbFetcher;
	/**
	 * Asked only when dbFetcher holds no vertex for the id.
	 */
	private final DataApiRequester dataApiRequester;

	public CycloneDxScanner(
			final Bom bom,
			final BomWizardConfiguration configuration,
			final AnalyzerBomFetcher dbFetcher,
			final DataApiRequester dataApiRequester
	) {
		super(null, configuration);
		this.bom = bom;
		this.dbFetcher = dbFetcher;
		this.dataApiRequester = dataApiRequester;
	}

	@Override
	public void scan() {
		// Parsing must finish before mapping, because processBom needs the whole CdxSbom,
		// including its vulnerability list.
		configuration.notify(BomCreatorEvents.scan(this));
		LOGGER.info("Start CycloneDX scanner");
		this.processBom(this.parseCycloneDXBom());
	}

	private CdxSbom parseCycloneDXBom() {
		final String pathAsString = configuration.getSourcePath();
		final Path path = Path.of(pathAsString);
		final File file = path.toFile();
		this.configuration.notify(BomCreatorEvents.cdxParsing());
		LOGGER.info("Parsing Cyclone-DX file...");

		// Only a lower-case json extension picks the JSON mapper. Any other extension, including
		// JSON in capitals or none at all, is read as XML.
		final String extension = FilenameUtils.getExtension(String.valueOf(path.getFileName()));
		try {
			return EXT_JSON.equals(extension) ? parseJson(file) : parseXml(file);
		} catch (Exception e) {
			throw new CycloneDxParsingException(e);
		}
	}

	private CdxSbom parseJson(final File jsonFile) throws IOException {
		final JsonMapper jsonMapper = new JsonMapper();
		// Unknown and ignored fields do not fail the read, so SBOMs with fields that CdxSbom does
		// not model still parse.
		jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		jsonMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
		return jsonMapper.readValue(normalizeFileContent(jsonFile), CdxSbom.class);
	}

	private CdxSbom parseXml(final File xmlFile) throws IOException {
		final XmlMapper xmlMapper = new XmlMapper();
		xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		xmlMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
		return xmlMapper.readValue(normalizeFileContent(xmlFile), CdxSbom.class);
	}

	private String normalizeFileContent(final File file) throws IOException {
		// The whole file is read into memory and decoded with the JVM default charset. NFD then
		// splits accented letters into a base letter plus a combining mark, so names reach the Bom
		// in decomposed form.
		return Normalizer.normalize(new String(Files.readAllBytes(file.toPath())), Normalizer.Form.NFD);
	}

	private void processBom(@NotNull final CdxSbom cdxSbom) {
		this.configuration.notify(BomCreatorEvents.cdxMapping());
		LOGGER.info("Mapping Cyclone-DX data to SBOM...");

		final FileNode rootNode = new FileNode();
		rootNode.setType(FileNode.FileNodeType.FOLDER);
		// The root is attached before the empty check, so bom gets a root node even when the SBOM
		// lists no components.
		bom.setRootNode(rootNode);

		final List<CdxComponent> cdxComponents = cdxSbom.getComponents();
		if (CollectionUtils.isEmpty(cdxComponents)) return;

		// Vulnerabilities are resolved once, before any component, so each id costs at most one
		// database and one data API lookup, however many components it affects.
		final Map<String, Vulnerability> vulnerabilityLookup = fetchVulnerabilities(cdxSbom);
		for (CdxComponent cdxComponent : cdxComponents) {
			// Only top-level components start here; nested libraries are reached by the recursion
			// inside processLibrary.
			processLibrary(cdxComponent, cdxSbom, rootNode, vulnerabilityLookup);
		}
	}

	private Map<String, Vulnerability> fetchVulnerabilities(@NotNull final CdxSbom cdxSbom) {
		final List<CdxVulnerability> vulnerabilities = cdxSbom.getVulnerabilities();
		if (vulnerabilities == null || vulnerabilities.isEmpty()) return Collections.emptyMap();
		return vulnerabilities.stream()
				.map(mapVulnerabilityFn(bom))
				.collect(Collectors.toMap(Vulnerability::getVId, Function.identity()));
	}

	@Contract(pure = true)
	private @NotNull Function<CdxVulnerability, Vulnerability> mapVulnerabilityFn(final Bom bom) {
		return cdxV -> {
			final Vulnerability existingVul = findExistingVulnerability(cdxV.getId());
			if (existingVul != null) return existingVul;

			final Vulnerability scaVul = findScaDataApiVulnerability(cdxV.getId());
			if (scaVul != null) {
				bom.addVulnerability(scaVul);
				return scaVul;
			}

			final Vulnerability newVul = mapNewVulnerability(cdxV);
			bom.addVulnerability(newVul);
			return newVul;
		};
	}

	private Vulnerability findExistingVulnerability(final String vulnerabilityId) {
		return dbFetcher.getVulnerability(vulnerabilityId)
				.map(this::fromVertex)
				.orElse(null);
	}

	private @NotNull Vulnerability fromVertex(@NotNull final VulnerabilityVertex vertex) {
		final Vulnerability v = Vulnerability.builder().vId(vertex.getVId()).build();
		field(vertex.getSeverity(), v::setSeverity);
		field(vertex.getCwes(), v::setCwes);
		field(vertex.getDescription(), v::setDescription);
		field(vertex.getPublished().toEpochMilli(), v::setPublished, ts -> ts > 0);
		field(vertex.getReferences(), v::setReferences);
		field(vertex.getVector2(), v::setCvss2);
		field(vertex.getVector3(), v::setCvss3);
		// Only the BASE entry of each score map is used. Objects.toString turns a missing entry
		// into null rather than the text null.
		field(Objects.toString(vertex.getScores2().get("BASE"), null), v::setScore2);
		field(Objects.toString(vertex.getScores3().get("BASE"), null), v::setScore3);
		return v;
	}

	private @Nullable Vulnerability findScaDataApiVulnerability(final String vulnerabilityId) {
		ScaVulnerability scaVulnerability = null;
		try {
			scaVulnerability = dataApiRequester.getVulnerability(vulnerabilityId);
		} catch (RuntimeException e) {
			// an id the data API does not know answers an error: the SBOM's own data is used then
		}
		return scaVulnerability != null ? fromScaVulnerability(scaVulnerability) : null;
	}

	private @NotNull Vulnerability fromScaVulnerability(@NotNull final ScaVulnerability scaVul) {
		// The data API name becomes the vId, which is also the key fetchVulnerabilities stores
		// this result under.
		final Vulnerability v = Vulnerability.builder().vId(scaVul.getName()).build();
		field(scaVul.getSeverity(), v::setSeverity);
		field(scaVul.getCwes(), v::setCwes);
		field(scaVul.getDescription(), v::setDescription);
		field(scaVul.getPublished(), v::setPublished, ts -> ts > 0);
		field(scaVul.getReferences(), v::setReferences);
		field(scaVul.getCvss2(), v::setCvss2);
		field(scaVul.getCvss3(), v::setCvss3);
		field(scaVul.getScore2(), v::setScore2);
		field(scaVul.getScore3(), v::setScore3);
		return v;
	}

	private @NotNull Vulnerability mapNewVulnerability(@NotNull final CdxVulnerability cdxVul) {
		// Used when neither store knows the id, so every field comes from the SBOM entry.
		final Vulnerability vul = Vulnerability.builder().vId(cdxVul.getId()).build();

		final List<CdxVulnerabilityRating> ratings = cdxVul.getRatings();
		if (CollectionUtils.isNotEmpty(ratings)) {
			for (CdxVulnerabilityRating rating : ratings) {
				if (StringUtils.isNotEmpty(rating.getMethod())) {
					// The method is upper-cased to match the library's enum names, so CVSSv2,
					// CVSSv3 and CVSSv31 from the file meet CVSSV2, CVSSV3 and CVSSV31.
					final String methodAsString = rating.getMethod().toUpperCase();
					final Double score = rating.getScore();
					if (Rating.Method.CVSSV2.name().equals(methodAsString)) {
						// Scores are stored as text with a b: prefix; for example, a score of 7.5
						// becomes b:7.5.
						if (score != null) vul.setScore2("b:" + score);
						field(rating.getVector(), vul::setCvss2);
					} else if (Rating.Method.CVSSV3.name().equals(methodAsString) || Rating.Method.CVSSV31.name().equals(methodAsString)) {
						if (rating.getScore() != null) vul.setScore3("b:" + score);
						field(rating.getVector(), vul::setCvss3);
					}
				}

				// Severity is kept only when its upper-cased form names a VulnerabilityLevel
				// constant; among several valid ratings the last one wins.
				if (StringUtils.isNotEmpty(rating.getSeverity()) && EnumUtils.isValidEnum(VulnerabilityLevel.class, rating.getSeverity().toUpperCase())) {
					vul.setSeverity(rating.getSeverity().toUpperCase());
				}
			}
		}

		if (StringUtils.isNotEmpty(cdxVul.getPublished())) {
			// Instant.parse accepts only ISO-8601 instant text and throws otherwise. That
			// exception escapes scan, since only parsing is wrapped.
			vul.setPublished(Instant.parse(cdxVul.getPublished()).toEpochMilli());
		}

		final List<Integer> cwes = cdxVul.getCwes();
		if (CollectionUtils.isNotEmpty(cwes)) {
			// Numeric ids are prefixed; for example, 79 becomes CWE-79.
			final List<String> formattedCwes = cwes.stream().map(cwe -> "CWE-" + cwe).collect(Collectors.toList());
			vul.setCwes(formattedCwes);
		}

		if (StringUtils.isNotEmpty(cdxVul.getDescription())) {
			vul.setDescription(cdxVul.getDescription());
		}

		final List<CdxVulnerabilityReference> references = cdxVul.getReferences();
		if (CollectionUtils.isNotEmpty(references)) {
			// Each reference contributes its source URL, so getSource() must be non-null for every
			// reference.
			final List<String> urls = references.stream().map(ref -> ref.getSource().getUrl()).collect(Collectors.toList());
			vul.setReferences(urls);
		}

		return vul;
	}

	private void processLibrary(@NotNull final CdxComponent cdxComponent, final CdxSbom cdxSbom, final FileNode rootNode, final Map<String, Vulnerability> vulnerabilitiesById) {
		final Component component = new Component();
		component.setSource(BomSource.IMPORT);
		component.setName(cdxComponent.getName());

		if (StringUtils.isNotBlank(cdxComponent.getVersion())) {
			// The version is trimmed. A blank one adds none, which later leaves createSnippet and
			// the allVersions fallback without a version.
			component.addVersion(cdxComponent.getVersion().trim());
		}

		component.setCopyrights(cdxComponent.getCopyright());
		component.setDescription(cdxComponent.getDescription());

		final String cdxComponentRef = cdxComponent.getBomRef();
		// Components without a bom-ref get no vulnerabilities, because links come only from the
		// affects refs of SBOM vulnerabilities.
		if (StringUtils.isNotBlank(cdxComponentRef)) {
			final List<CdxVulnerability> vulnerabilities = cdxSbom.getVulnerabilities();
			if (CollectionUtils.isNotEmpty(vulnerabilities)) {
				vulnerabilities.stream()
						.filter(cdxVulnerability -> {
							final List<CdxVulnerabilityAffect> affects = cdxVulnerability.getAffects();
							return affects != null && affects.stream()
									.anyMatch(cdxAffect -> cdxComponentRef.equals(cdxAffect.getRef()));
						})
						.map(CdxVulnerability::getId)
						.forEach(vulId -> {
							// Only ids present in the resolved map are linked; a missing entry is
							// skipped.
							final Vulnerability vulnerability = vulnerabilitiesById.get(vulId);
							if (vulnerability != null) {
								component.addVulnerability(vulnerability);
							}
						});
			}
		}

		final CdxLicenseChoice licenseChoice = cdxComponent.getLicenseChoice();
		if (licenseChoice != null) {
			// A license choice that is present but empty yields an empty set rather than leaving
			// licenses unset.
			final Set<License> licenses = extractLicenses(licenseChoice);
			component.setLicenses(licenses);
		}

		final List<CdxComponentExtRef> extRefs = cdxComponent.getExternalReferences();
		if (CollectionUtils.isNotEmpty(extRefs)) {
			final List<String> refs = cdxComponent.getExternalReferences().stream().map(CdxComponentExtRef::getUrl).collect(Collectors.toList());
			component.setReferences(refs);
		}

		// Starts at the root. A PATH property moves it to the component's folder, and this
		// component's files are placed under it.
		FileNode componentNode = rootNode;
		if (cdxComponent.getProperties() != null) {
			for (final CdxProperty prop : cdxComponent.getProperties()) {
				final CdxLibraryProperty propType = CdxLibraryProperty.from(prop.getName());
				final String propValue = StringUtils.trim(prop.getValue());
				// Property names that CdxLibraryProperty does not recognise are skipped, and so
				// are blank values.
				if (propType == null || StringUtils.isBlank(propValue)) continue;
				switch (propType) {
					case CATEGORY:
						// The name is compared with category type names in upper case. When none
						// matches, DefaultCategory.valueOf builds a new category, and it throws
						// IllegalArgumentException for a name outside that enum.
						final String categoryName = propValue.toUpperCase();
						final Category category = bom.getCategories().stream()
								.filter(cat -> cat.getType().name().equals(categoryName))
								.findFirst()
								.orElseGet(() -> {
									final DefaultCategory defaultCategory = DefaultCategory.valueOf(categoryName);
									final Category newCategory = new Category(defaultCategory);
									bom.addCategory(newCategory);
									return newCategory;
								});
						category.addComponent(component);
						component.setCategory(category);
						break;
					case REPOSITORY:
						component.setRepository(propValue);
						break;
					case REPOSITORY_TYPE:
						component.setRepositoryType(propValue);
						break;
					case PATH:
						component.setPath(propValue);
						// A path without a slash sets the path text but leaves the node at the
						// root; lib/core/ yields folder lib, then core.
						componentNode = setElementPath(propValue, componentNode);
						break;
					case LANGUAGES:
						// Values are split on a comma plus space exactly, so a,b stays one entry.
						component.setLanguages(Arrays.asList(propValue.split(", ")));
						break;
					case TOPICS:
						component.setTopics(Arrays.asList(propValue.split(", ")));
						break;
					case OBSOLESCENCE:
						component.setUpToDate(propValue);
						break;
					case LATEST_VERSION:
						component.setLatestVersion(propValue);
						break;
					case ALL_VERSIONS:
						// Entries take the form version or version:timestamp, for example
						// 1.0:1600000000000, 2.0.
						component.setAllVersions(extractVersionsFromString(propValue));
						break;
					case SCA_ID:
						component.setScaId(propValue);
						break;
					case DECLARED_BY:
						// Each declared-by property builds its own file node path from the root
						// and adds one snippet.
						final FileNode snippetNode = getComponentSnippetNode(propValue, rootNode);
						// The snippet version is the first of component.getVersions(), so it
						// depends on the version added above.
						component.getSnippets().add(createSnippet(component, snippetNode));
						break;
				}
			}
		}

		// Components without a usable PATH are placed at /.
		if (StringUtils.isBlank(component.getPath())) component.setPath("/");

		if (component.getCategory() == null) {
			setUndefinedComponentCategory(component, bom);
		}

		final String version = cdxComponent.getVersion();
		// Without an ALL_VERSIONS property, the single SBOM version is recorded with timestamp 0;
		// for example, 2.1 maps to 0.
		if (MapUtils.isEmpty(component.getAllVersions()) && StringUtils.isNotBlank(version)) {
			component.setAllVersions(Maps.of(version.trim(), 0L));
		}

		if (CollectionUtils.isNotEmpty(cdxComponent.getComponents())) {
			for (CdxComponent cdxElement : cdxComponent.getComponents()) {
				if (CDX_FILE.equals(cdxElement.getType())) {
					processFile(cdxElement, component, componentNode);
				} else if (CDX_LIBRARY.equals(cdxElement.getType())) {
					// Nested libraries start again from rootNode, not from this component's
					// folder, and are not linked to this component.
					processLibrary(cdxElement, cdxSbom, rootNode, vulnerabilitiesById);
				}
			}
		} else if (CollectionUtils.isEmpty(component.getSnippets())) {
			processSnippets(cdxComponent, component, rootNode);
		}
	}

	/**
	 * Example: 1.0:1600000000000, 2.0 maps 1.0 to 1600000000000 and 2.0 to the current time. The
	 * split limit of 2 keeps any later colons in the timestamp part, which then fails the digit
	 * test, and a repeated version makes toMap throw IllegalStateException.
	 */
	private Map<String, Long> extractVersionsFromString(@NotNull final String versionsAsString) {
		return Arrays.stream(versionsAsString.split(", "))
				.map(version -> version.split(":", 2 ))
				.collect(Collectors.toMap(parts -> parts[0], parts ->
						parts.length > 1 ? timestampFromString(parts[1]).longValue() : Instant.now().toEpochMilli()
				));
	}

	private static Long timestampFromString(final String timestampAsString) {
		// Only an all-digit string is parsed; blank or non-numeric text falls back to the current
		// time.
		return StringUtils.isNotBlank(timestampAsString) && timestampAsString.chars().allMatch(Character::isDigit) ?
				Long.parseLong(timestampAsString) : Instant.now().toEpochMilli();
	}

	private void processFile(@NotNull final CdxComponent cdxFile, final Component component, final FileNode componentNode) {
		final FileElement fileElement = new FileElement();
		fileElement.setComponent(component);
		component.addFile(fileElement);

		field(cdxFile.getVersion(), fileElement::setScaVersion);
		field(cdxFile.getCopyright(), fileElement::setCopyrights);

		if (CollectionUtils.isNotEmpty(cdxFile.getHashes())) {
			cdxFile.getHashes().stream()
					.filter(cdxHash -> StringUtils.isNotEmpty(cdxHash.getAlg()))
					.forEach(cdxHash -> {
				// The algorithm is upper-cased before it is compared with the library's spec
				// names, so md5 matches MD5; other algorithms are ignored.
				final String alg = cdxHash.getAlg().toUpperCase();
				final String content = cdxHash.getContent();
				if (Hash.Algorithm.MD5.getSpec().equals(alg)) {
					fileElement.setMd5(content);
				} else if (Hash.Algorithm.SHA1.getSpec().equals(alg)) {
					fileElement.setSha1(content);
				} else if (Hash.Algorithm.SHA_256.getSpec().equals(alg)) {
					fileElement.setSha256(content);
				}
			});
		}

		final CdxLicenseChoice licenseChoice = cdxFile.getLicenseChoice();
		if (licenseChoice != null) {
			final Set<License> licenses = extractLicenses(licenseChoice);
			fileElement.setLicenses(licenses);
		}

		if (CollectionUtils.isNotEmpty(cdxFile.getProperties())) {
			for (final CdxProperty prop : cdxFile.getProperties()) {
				final CdxFileProperty propType = CdxFileProperty.from(prop.getName());
				if (propType == null) continue;
				switch (propType) {
					case PATH:
						// PATH places the file inside folders under this component's node. A value
						// without a slash leaves the node unset here.
						setFilePath(componentNode, prop.getValue(), cdxFile, fileElement);
						break;
					case SIZE:
						// SIZE must be decimal text; anything else makes Long.parseLong throw
						// NumberFormatException.
						fileElement.setSize(Long.parseLong(prop.getValue()));
						break;
				}
			}
		}
		// Fallback when no slashed PATH placed the file: it hangs directly under the component's
		// node, named after the SBOM entry.
		if (fileElement.getFileNode() == null) {
			final FileNode fileNode = new FileNode(cdxFile.getName(), FileNode.FileNodeType.FILE, componentNode);
			fileElement.setFileNode(fileNode);
		}
	}

	// Components without files or declared-by paths become snippets of a shared packages-source file
	private void processSnippets(final CdxComponent cdxComponent, final Component component, @NotNull final FileNode rootNode) {
		// Reuses the packages-source file if an earlier component created it. It looks for the
		// root child with that name, then takes its first child, which is the file node.
		FileNode pakagesFileFileNode = rootNode.getChildren().stream()
				.filter(fn -> DEFAULT_PACKAGE_FILE_NAME.equals(fn.getName()))
				.findFirst()
				.map(fn -> fn.getChildren().get(0))
				.orElse(null);

		// On first use this builds a pseudo-component with version 1, its folder under the root,
		// and a file node named after the configured source path. A FileElement ties them
		// together, and later components only add snippets to that file.
		if (pakagesFileFileNode == null)  {
			final Component packagesComponent = new Component();
			packagesComponent.setName(DEFAULT_PACKAGE_FILE_NAME);
			packagesComponent.setSource(BomSource.IMPORT);
			packagesComponent.setPath("/");
			packagesComponent.setVersions(Sets.newHashSet("1"));
			setUndefinedComponentCategory(packagesComponent, bom);

			final FileNode pakagesComponentFileNode = new FileNode(DEFAULT_PACKAGE_FILE_NAME, FileNode.FileNodeType.FOLDER, rootNode);
			pakagesFileFileNode = new FileNode(configuration.getSourcePath(), FileNode.FileNodeType.FILE, pakagesComponentFileNode);

			final FileElement packagesFileElement = new FileElement();
			packagesFileElement.setFileNode(pakagesFileFileNode);
			packagesFileElement.setComponent(packagesComponent);
			packagesComponent.addFile(packagesFileElement);
		}

		final String version = StringUtils.isNotBlank(cdxComponent.getVersion()) ? cdxComponent.getVersion().trim() : null;
		// Both name and project are the component name.
		final Snippet snippet = createSnippet(component.getName(), component.getName(), version, pakagesFileFileNode, component);
		component.getSnippets().add(snippet);
	}

	private void setUndefinedComponentCategory(final Component component, @NotNull final Bom bom) {
		// Optional.or guarantees a category, so ifPresent always runs and the component ends up in
		// UNDEFINED.
		bom.getCategories().stream()
				.filter(cat -> DefaultCategory.UNDEFINED.equals(cat.getType()))
				.findFirst()
				.or(() -> {
					final Category category = new Category(DefaultCategory.UNDEFINED);
					bom.addCategory(category);
					return Optional.of(category);
				})
				.ifPresent(cat -> {
					cat.addComponent(component);
					component.setCategory(cat);
				})
		;
	}

	private Set<License> extractLicenses(@NotNull final CdxLicenseChoice licenseChoice) {
		final List<CdxLicense> licenses = licenseChoice.getLicenses();
		// A non-empty license list wins over an expression. With neither, a new empty set is
		// returned.
		if (licenses != null && !licenses.isEmpty()) {
			return licensesFromCdxLicenses(licenses);
		}

		if (StringUtils.isNotBlank(licenseChoice.getExpression())) {
			return licensesFromExpression(licenseChoice.getExpression());
		}

		return Sets.newHashSet();
	}

	private Set<License> licensesFromCdxLicenses(final @NotNull List<CdxLicense> licenses) {
		return licenses.stream().map(CdxLicense::getSpdxId)
				.filter(StringUtils::isNotBlank)
				.map(License::new)
				.collect(Collectors.toSet())
		;
	}

	public Set<License> licensesFromExpression(@NotNull final String expression) {
		// Parentheses are removed and the text is split on AND or OR as whole words in any case.
		// For example, (MIT OR Apache-2.0) AND BSD-3-Clause gives MIT, Apache-2.0 and
		// BSD-3-Clause. WITH is not a separator, so an exception clause stays part of its license.
		return Arrays.stream(expression.replaceAll("[()]", "").split("(?i)\\b(AND|OR)\\b"))
				.map(String::trim)
				.filter(StringUtils::isNotBlank)
				.map(License::new)
				.collect(Collectors.toSet())
		;
	}

	private void setFilePath(final FileNode parentCompFileNode, @NotNull final String pathAsString, final CdxComponent cdxElement, final FileElement fileElement) {
		FileNode parentFileFileNode = parentCompFileNode;
		// Folders come from the path's non-blank segments, resolved under the component node. An
		// existing child with the file's name is reused, so entries at the same place share one
		// node.
		if (pathAsString.contains("/")) {
			parentFileFileNode = setElementPath(pathAsString, parentFileFileNode);
			boolean found = false;
			for (final FileNode fn : parentFileFileNode.getChildren()) {
				if (cdxElement.getName().equals(fn.getName())) {
					found = true;
					fileElement.setFileNode(fn);
					break;
				}
			}

			if (!found) {
				final FileNode filefileNode = new FileNode(cdxElement.getName(), FileNode.FileNodeType.FILE, parentFileFileNode);
				fileElement.setFileNode(filefileNode);
			}
		}
	}

	/**
	 * Walks the slash-separated segments from parentNode, reusing a child of the same name or
	 * creating a folder with the current node as parent. For example, /src/main/ from the root
	 * yields src, then main, and returns main. A path without a slash returns parentNode
	 * unchanged.
	 */
	private FileNode setElementPath(@NotNull final String pathAsString, final FileNode parentNode) {
		FileNode currentNode = parentNode;
		if (!pathAsString.contains("/")) return currentNode;

		for (String folderName : pathAsString.split("/")) {
			folderName = folderName.trim();
			if (StringUtils.isNotBlank(folderName)) {
				final FileNode finalCurrentNode = currentNode;
				final String finalFolderName = folderName;
				currentNode = currentNode.getChildren()
						.stream()
						.filter(node -> node.getName().equals(finalFolderName))
						.findFirst()
						.orElseGet(() -> new FileNode(finalFolderName, FileNode.FileNodeType.FOLDER, finalCurrentNode))
				;
			}
		}

		return currentNode;
	}

	private @NotNull FileNode getComponentSnippetNode(@NotNull final String declaredByPath, final FileNode rootNode) {
		FileNode currentNode = rootNode;
		// Leading, trailing and doubled slashes give blank segments, which are dropped.
		final Iterator<String> pathSegments = Arrays.stream(declaredByPath.split("/"))
				.filter(StringUtils::isNotBlank)
				.iterator();

		while (pathSegments.hasNext()) {
			final String pathSegment = pathSegments.next();
			final boolean isLastPart = !pathSegments.hasNext();
			final FileNode finalCurrentNode = currentNode;
			// Matches by name among what currentNode.stream() yields, and creates a node with
			// currentNode as parent when none matches.
			currentNode = currentNode.stream()
					.filter(child -> child.getName().equals(pathSegment))
					.findFirst()
					.orElseGet(() -> new FileNode(pathSegment, isLastPart ? FileNode.FileNodeType.FILE : FileNode.FileNodeType.FOLDER, finalCurrentNode));
		}
		// An empty or all-slash path returns rootNode itself.
		return currentNode;
	}

	private @NotNull Snippet createSnippet(@NotNull final Component component, final FileNode snippetFileNode) {
		// The version is the first that the component's versions yield, or null when there is
		// none.
		return createSnippet(component.getName(), component.getName(), component.getVersions().stream().findFirst().orElse(null), snippetFileNode, component);
	}

	private @NotNull Snippet createSnippet(final String name, final String project, final String version, final FileNode parent, final Component component) {
		final Snippet snippet = Snippet.builder().name(name).scaProject(project).fromFile(parent).component(component).build();
		field(version, snippet::setScaVersion);
		return snippet;
	}
}
