/*
 * Serves the navigation, system information and message endpoints over PathResolver, BundleReader
 * and the scanner preferences. Ids from callers are resolved to paths by PathResolver.findPath,
 * and each path goes back out as a view through fromPath, which chooses the folder or file view by
 * checking the filesystem. getItemsBetween builds a partial tree that opens only the folders lying
 * on the route to a target. The server version is read once, when the service is built.
 */
package com.brinorix.sca.scar.server.system.service;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.SCArApplication;
import com.brinorix.sca.scar.server.preference.domain.ScannerPreferences;
import com.brinorix.sca.scar.server.preference.handler.ScannerPreferencesHandler;
import com.brinorix.sca.scar.server.system.exception.CannotAccessPathException;
import com.brinorix.sca.scar.server.system.exception.IncompatiblePathsException;
import com.brinorix.sca.scar.server.system.exception.InvalidPathException;
import com.brinorix.sca.scar.server.system.model.NavigableFileView;
import com.brinorix.sca.scar.server.system.model.NavigableFolderView;
import com.brinorix.sca.scar.server.system.model.NavigableItemView;
import com.brinorix.sca.scar.server.system.model.SystemInfoView;
import com.brinorix.sca.scar.server.system.reader.BundleReader;
import com.brinorix.sca.scar.server.system.resolver.PathResolver;
import com.brinorix.sca.scar.server.util.Fields;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.util.java.Predicates;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.util.Strings;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class SystemService {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(SystemService.class);

    private final PathResolver pathResolver;
    private final BundleReader messageReader;
    private final JavaPropsMapper propsMapper;
    private final String version;
    private final ScannerPreferencesHandler preferencesHandler;


    public SystemService(
            PathResolver pathResolver,
            BundleReader messageReader,
            JavaPropsMapper propsMapper,
            @NotNull Supplier<String> version,
            ScannerPreferencesHandler preferencesHandler) {
        this.pathResolver = pathResolver;
        this.messageReader = messageReader;
        this.propsMapper = propsMapper;
        // The supplier is called only here, so the version is fixed for the service's lifetime.
        this.version = version.get();
        this.preferencesHandler = preferencesHandler;
    }

    public NavigableFolderView getSystemRootFolder() {
        // The cast relies on fromPath returning a folder view for any directory.
        return (NavigableFolderView) fromPath(pathResolver.getSystemRoot());
    }

    public NavigableFolderView getScannerRootFolder() {
        // A configured root folder id must resolve to an existing directory, or findPath throws;
        // with no preferences the user root is used instead.
        final Path path = preferencesHandler.getPreferences()
                .map(ScannerPreferences::getRootFolderId)
                .map(rootId -> pathResolver.findPath(rootId, PathResolver.PathType.FOLDER))
                .orElse(pathResolver.getUserRoot());
        return (NavigableFolderView) fromPath(path);
    }


    public NavigableItemView getFileSystemItem(@NotNull String id) {
        return fromPath(pathResolver.findPath(
                Guards.notBlank(id), PathResolver.PathType.ALL));
    }

    public NavigableFolderView getItemParent(@NotNull String id) {
        // A parent that does not exist on disk is reported as an invalid FOLDER path for the given
        // id.
        return Opt.of(pathResolver.findPath(
                Guards.notBlank(id), PathResolver.PathType.ALL))
                .map(Path::getParent).filter(p -> p.toFile().exists())
                .map(this::fromPath)
                .map(NavigableFolderView.class::cast)
                .orElseThrow(() -> new InvalidPathException(id, PathResolver.PathType.FOLDER));
    }

    public List<NavigableItemView> getItemChildren(@NotNull String id, String ext) {
        final Path path = pathResolver.findPath(id, PathResolver.PathType.FOLDER);
        // Files.walk with depth 1 yields the folder itself and then its direct entries; the first
        // filter drops the folder, and try-with-resources closes the directory stream.
        try (final Stream<Path> paths = Files.walk(path, 1)) {
            return paths.filter(Predicates.negate(path::equals))
                    .filter(isDirectoryOrFileWithExtension(ext))
                    .map(this::fromPath)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new CannotAccessPathException(e);
        }
    }

    @Contract(pure = true)
    @NotNull
    private static Predicate<Path> isDirectoryOrFileWithExtension(String ext) {
        // Directories always pass; when ext is blank or "*" every file passes; otherwise a file
        // passes only if its absolute path ends with ext, so ".xml" keeps "/p/pom.xml" and drops
        // "/p/App.java".
        return path -> {
            final File file = path.toFile();
            // directory = true OR ext is blank = true OR ext is * OR file has same extension
            return file.isDirectory() || Strings.isBlank(ext) || "*".equals(ext) || file.getAbsolutePath().endsWith(ext);
        };
    }


    @NotNull
    private NavigableItemView fromPath(@NotNull Path path) {
        String pathAsString = path.toString();
        String encodedPath = Normalizes.encodeBase64URL(pathAsString);
        String fileName = path.toFile().getName();
        return path.toFile().isDirectory()
                ? new NavigableFolderView(encodedPath, fileName, pathAsString)
                : new NavigableFileView(encodedPath, fileName, pathAsString);
    }

    public NavigableFolderView getItemsBetween(@NotNull String from, @NotNull String to, String ext) {
        final Path rootPath = pathResolver.findPath(Guards.notBlank(from), PathResolver.PathType.ALL);
        final Path targetPath = pathResolver.findPath(Guards.notBlank(to), PathResolver.PathType.ALL);

        // Path.startsWith compares name elements, so "/a/bc" does not start with "/a/b"; the
        // target must be the root itself or lie under it.
        if (!targetPath.startsWith(rootPath)) {
            throw new IncompatiblePathsException();
        }

        return (NavigableFolderView) getItemsBetween(rootPath, targetPath, ext);
    }

    @NotNull
    private NavigableItemView getItemsBetween(@NotNull Path path, @NotNull Path targetPath, String ext) {
        final NavigableItemView item = fromPath(path);
        if (item instanceof NavigableFolderView) {
            if (!(targetPath.equals(path)) && targetPath.startsWith(path)) {
                try (Stream<Path> walk = Files.walk(path, 1)) {
                    walk.filter(Predicates.negate(path::equals))
                            .filter(isDirectoryOrFileWithExtension(ext))
                            .forEach(p -> ((NavigableFolderView) item).addChild(getItemsBetween(p, targetPath, ext)));
                } catch (IOException e) {
                    throw new CannotAccessPathException(e);
                }
            }
        }
        return item;
    }

    /**
     * The Optional is always present; fields that cannot be read are left at their defaults.
     */
    public Optional<SystemInfoView> getSystemInfo() {
        final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        final Map<String, String> properties = runtimeBean.getSystemProperties();

        final SystemInfoView.Application application = new SystemInfoView.Application();
        Fields.field(version, application::setVersion);
        Fields.field(properties.get("user.dir"), application::setRootPath);
        Fields.field(SCArApplication.defaultResourceLocation(Path::toAbsolutePath).toString(), application::setHomePath);

        final SystemInfoView.System system = new SystemInfoView.System();
        Fields.field(properties.get("os.name"), system::setOsName);
        Fields.field(properties.get("os.version"), system::setOsVersion);
        Fields.field(properties.get("os.arch"), system::setOsArchitecture);
        try {
            // If the local host cannot be resolved, the exception is swallowed and the IP address
            // stays null.
            Fields.field(InetAddress.getLocalHost().getHostAddress(), system::setIpAddress);
        } catch (UnknownHostException ignore) {
        }

        // The cast to the com.sun.management bean is what exposes the physical memory size in
        // bytes.
        long memorySize = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
        Fields.field(memorySize, system::setTotalMemory);

        final SystemInfoView.Java java = new SystemInfoView.Java();
        Fields.field(properties.get("java.runtime.version"), java::setVersion);
        Fields.field(properties.get("java.home"), java::setHomePath);
        Fields.field(properties.get("java.vendor"), java::setVendor);
        Fields.field(properties.get("java.vm.version"), java::setJvmVersion);
        Fields.field(properties.get("java.vm.vendor"), java::setJvmVendor);

        final Runtime runtime = Runtime.getRuntime();
        Fields.field(runtime.maxMemory(), java::setJvmMaxHeapSize);
        Fields.field(runtime.totalMemory(), java::setJvmCurrentHeapSize);
        // Used heap is the reserved heap minus its free part; each Runtime call is a separate
        // reading.
        Fields.field(runtime.totalMemory() - runtime.freeMemory(), java::setJvmUsedMemory);
        Fields.field(runtime.freeMemory(), java::setJvmFreeMemory);

        return Optional.of(new SystemInfoView(application, system, java));
    }

    public JsonNode getBundleMessages(String locale) {
        // Underscores become hyphens so "en_US" parses as the language tag "en-US"; a blank value
        // falls back to the default locale, which BundleReader set to English.
        Locale resolvedLocale = Opt.ofBlankString(locale)
                .map(l -> l.replace("_", "-"))
                .map(Locale::forLanguageTag)
                .orElseGet(Locale::getDefault);

        try {
            Properties properties = messageReader.getLocalizedMessages(resolvedLocale);
            // JavaPropsMapper nests dotted keys, so "menu.open=Open" becomes
            // {"menu":{"open":"Open"}}.
            return propsMapper.readPropertiesAs(properties, JsonNode.class);
        } catch (IOException e) {
            // The failure is logged only at debug level and then rethrown as
            // IllegalArgumentException with the cause kept.
            Optional.of(LOGGER).filter(Logger::isDebugEnabled)
                    .ifPresent(l -> l.debug("fail to read messages", e));
            throw new IllegalArgumentException("fail to read messages", e);
        }
    }
}
