/*
 * Converts a wizard configuration into a BomBuildRequest in a single pass through from. It copies
 * product, project, version and license policy. It builds a source configuration whose id field
 * depends on the source type, and turns optional include/exclude filters and exceptions into flat
 * key/value line filters. It then fills four scanner configurations (packages, catalog, previous,
 * SCA). Each of these is always present in the request and carries an enabled flag taken from the
 * configuration.
 */
package com.brinorix.sca.scar.server.bom.transformer;

import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.scanner.options.FileFilter;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageScanOptions;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PreviousScanOptions;
import com.brinorix.sca.scar.server.analyzer.scanner.options.ScaScanOptions;
import com.brinorix.sca.scar.server.bom.model.request.BomBuildRequest;
import com.brinorix.sca.scar.server.util.Normalizes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class BomBuildTransformers {

	/**
	 * The source and scanner sections are created even when disabled or empty, so readers of the
	 * request can call getScanners().getCatalog() and similar getters without finding null.
	 */
	public static BomBuildRequest from(BomWizardConfiguration configuration) {
		BomBuildRequest buildRequest = new BomBuildRequest();
		buildRequest.setProduct(configuration.getProduct());
		buildRequest.setProject(configuration.getProject());
		buildRequest.setVersion(configuration.getVersion());
		buildRequest.setLicensePolicy(configuration.getLicensePolicy());
		BomBuildRequest.SourceConfiguration sourceConfiguration = new BomBuildRequest.SourceConfiguration();
		// The source type travels as its enum name; the switch below decides which id field
		// carries the path.
		sourceConfiguration.setType(configuration.getSourceType().name());
		sourceConfiguration.setOptions(configuration.getSourceOptions());
		// The source path is base64url-encoded into the field matching the type: folderId for
		// FILE, fileId for HLCSV and CYCLONE_DX, urlId for GIT. ARCHIVE ignores the path and sets
		// fileId to an empty string. Any other type throws IllegalArgumentException.
		switch (configuration.getSourceType()) {
			case FILE:
				sourceConfiguration.setFolderId(Normalizes.encodeBase64URL(configuration.getSourcePath()));
				break;
			case HLCSV:
			case CYCLONE_DX:
				sourceConfiguration.setFileId(Normalizes.encodeBase64URL(configuration.getSourcePath()));
				break;
			case GIT:
				sourceConfiguration.setUrlId(Normalizes.encodeBase64URL(configuration.getSourcePath()));
				break;
			case ARCHIVE:
				sourceConfiguration.setFileId("");
				break;
			default:
				throw new IllegalArgumentException("unknown source type");
		}
		// If file options, filters or exceptions are null, the matching source field is simply
		// left unset.
		Optional.ofNullable(configuration.getFileOptions())
			.ifPresent(fileOptions -> {
				Optional.ofNullable(fileOptions.getFilters())
					.ifPresent(fileFilter -> {
						BomBuildRequest.FilterConfiguration filterConfiguration = new BomBuildRequest.FilterConfiguration();
						// Filters carry INCLUDE or EXCLUDE depending on isInclude; exceptions
						// below get only their lines and no type.
						filterConfiguration.setType(fileFilter.isInclude() ?
																				FileFilter.FilterType.INCLUDE.name() :
																				FileFilter.FilterType.EXCLUDE.name());
						filterConfiguration.setLines(extractLineFilter(fileFilter));
						sourceConfiguration.setFilters(filterConfiguration);
					});
				Optional.ofNullable(fileOptions.getExceptions())
					.ifPresent(fileExceptions -> {
						BomBuildRequest.FilterConfiguration exceptionConfiguration = new BomBuildRequest.FilterConfiguration();
						exceptionConfiguration.setLines(extractLineFilter(fileExceptions));
						sourceConfiguration.setExceptions(exceptionConfiguration);
					});
			});
		buildRequest.setSource(sourceConfiguration);
		BomBuildRequest.ScannersConfiguration scannersConfiguration = new BomBuildRequest.ScannersConfiguration();
		{
			// Package options are filled only when packages are used. Missing package options
			// become an empty list rather than null.
			scannersConfiguration.setPackages(new BomBuildRequest.PackageScannerConfiguration());
			scannersConfiguration.getPackages().setEnabled(configuration.isUsePackage());
			Optional.of(configuration)
				.filter(BomWizardConfiguration::isUsePackage)
				.ifPresent(config -> {
					scannersConfiguration.getPackages().setEnabled(true);
					scannersConfiguration.getPackages()
						.setOptions(Optional.of(config)
							                        .map(BomWizardConfiguration::getPackageOptions)
							                        .map(PackageScanOptions::getPackageOptions)
							                        .orElse(Collections.emptyList())
							                        .stream()
							                        .map(packageOption -> {
								                        // Each package option is copied field by field, with
								                        // its type and search enums stored by name.
								                        BomBuildRequest.PackageEntryConfiguration pec =
									                        new BomBuildRequest.PackageEntryConfiguration();
								                        pec.setType(packageOption.getType().name());
								                        pec.setSearch(packageOption.getSearch().name());
								                        pec.setFile(packageOption.getFile());
								                        pec.setAllowExternal(packageOption.isAllowExternal());
								                        return pec;
							                        }).collect(Collectors.toList()));
				});
			// onlyPackage is copied whether or not the package scanner is enabled.
			scannersConfiguration.setOnlyPackage(configuration.isOnlyPackage());
		}
		{
			scannersConfiguration.setCatalog(new BomBuildRequest.ScannerConfiguration());
			scannersConfiguration.getCatalog().setEnabled(configuration.isUseCatalog());
		}
		{
			// The previous scanner starts disabled. When isUsePrevious is set, missing previous
			// options or a missing id throws IllegalStateException, so an enabled previous scan
			// always carries an id.
			scannersConfiguration.setPrevious(new BomBuildRequest.PreviousScannerConfiguration());
			scannersConfiguration.getPrevious().setEnabled(false);
			Optional.of(configuration)
				.filter(BomWizardConfiguration::isUsePrevious)
				.ifPresent(config -> {
					scannersConfiguration.getPrevious().setEnabled(true);
					scannersConfiguration.getPrevious()
						.setPreviousId(Optional.of(config)
							               .map(BomWizardConfiguration::getPreviousOptions)
							               .map(PreviousScanOptions::getPreviousId)
							               .orElseThrow(IllegalStateException::new));
				});
		}
		{
			// The SCA scanner starts disabled. When enabled, it falls back to FULL_DETECT if the
			// options or the level are absent, and the level is stored by name.
			scannersConfiguration.setSca(new BomBuildRequest.SCAScannerConfiguration());
			scannersConfiguration.getSca().setEnabled(false);
			Optional.of(configuration)
				.filter(BomWizardConfiguration::isUseSca)
				.ifPresent(config -> {
					scannersConfiguration.getSca().setEnabled(true);
					scannersConfiguration.getSca()
						.setLevel(Optional.of(config)
							          .map(BomWizardConfiguration::getScaOptions)
							          .map(ScaScanOptions::getScaLevel)
							          .orElse(ScaScanOptions.ScaLevelType.FULL_DETECT)
							          .name());
				});
		}
		buildRequest.setScanners(scannersConfiguration);

		return buildRequest;
	}

	private BomBuildTransformers() {
		throw new AssertionError();
	}

	/**
	 * Flattens the filter's key-to-values map into one entry per value. For example, a key with
	 * two values gives two entries with the same key name. Each value goes through String.valueOf
	 * and FileFilter.deregexize. An empty map gives an empty list, and entries follow the map's
	 * iteration order.
	 */
	private static List<BomBuildRequest.LineFilterConfiguration> extractLineFilter(FileFilter fileFilter) {
		List<BomBuildRequest.LineFilterConfiguration> lineFilters = new ArrayList<>();
		fileFilter.getLineFilters()
			.forEach((key, values) -> {
				values.forEach(value -> {
					BomBuildRequest.LineFilterConfiguration lfc = new BomBuildRequest.LineFilterConfiguration();
					lfc.setKey(key.name());
					lfc.setValue(FileFilter.deregexize(String.valueOf(value)));
					lineFilters.add(lfc);
				});
			});
		return lineFilters;
	}

}
