package com.brinorix.sca.scar.server.bom.service;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.bom.model.request.BomBuildRequest;
import com.brinorix.sca.scar.server.bom.domain.CatalogAdd;
import com.brinorix.sca.scar.server.kpi.domain.BomBaseKPI;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.task.TaskExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.core.ResolvableType;

/** Builds BOMs the way the program does: a folder written here, a build task, a wait for its end. */
public final class TestBoms {

    private TestBoms() {
    }

    /** A folder with the given files (relative path → content) and a package-lock.json of the given npm packages. */
    public static Path folder(final Map<String, String> files, final String... packages) throws Exception {
        final Path dir = Files.createTempDirectory("scar-src");
        for (Map.Entry<String, String> e : files.entrySet()) {
            Files.createDirectories(dir.resolve(e.getKey()).getParent());
            Files.writeString(dir.resolve(e.getKey()), e.getValue());
        }
        final StringBuilder deps = new StringBuilder();
        for (String p : packages) {
            deps.append(deps.length() == 0 ? "" : ",").append('"').append(p).append("\":{\"version\":\"1.0.0\"}");
        }
        Files.writeString(dir.resolve("package-lock.json"), "{\"name\":\"t\",\"lockfileVersion\":1,\"dependencies\":{" + deps + "}}");
        return dir;
    }

    public static BomBuildRequest request(final String product, final String project, final String version, final Path folder) {
        final BomBuildRequest request = new BomBuildRequest();
        request.setProduct(product);
        request.setProject(project);
        request.setVersion(version);
        request.setLicensePolicy("LP1");
        final BomBuildRequest.SourceConfiguration source = new BomBuildRequest.SourceConfiguration();
        source.setType("FILE");
        source.setFolderId(Normalizes.encodeBase64URL(folder.toString()));
        request.setSource(source);
        final BomBuildRequest.PackageEntryConfiguration npm = new BomBuildRequest.PackageEntryConfiguration();
        npm.setType("NPM");
        npm.setSearch("ROOT");
        final BomBuildRequest.PackageScannerConfiguration packages = new BomBuildRequest.PackageScannerConfiguration();
        packages.setEnabled(true);
        packages.setOptions(List.of(npm));
        final BomBuildRequest.ScannersConfiguration scanners = new BomBuildRequest.ScannersConfiguration();
        scanners.setPackages(packages);
        request.setScanners(scanners);
        return request;
    }

    /** Starts the build, waits for its end and returns the view of the BOM it wrote. */
    public static BomView build(final ScarTestServer server, final String product, final String project, final String version,
                                final Path folder) throws Exception {
        final BomTaskService tasks = server.bean(BomTaskService.class);
        tasks.createBomBuildTask(request(product, project, version, folder));
        await(() -> tasks.getBomBuildTasks().isEmpty());
        return server.bean(BomService.class).getAllBoms().stream()
                .filter(b -> b.getVersion() != null && b.getProject().getName().equals(project)
                        && b.getVersion().getName().equals(version))
                .findFirst().orElseThrow(() -> new AssertionError("build wrote no BOM " + project + " " + version));
    }

    /**
     * Waits until no background KPI computation runs. Two computations of one BOM that overlap make one of them
     * fail on a concurrent modification, which KPIComputer ignores, so tests let each edit's computation end.
     */
    public static void settle(final ScarTestServer server) throws InterruptedException {
        final TaskExecutor<?> catalogAdds = executor(server, CatalogAdd.class);
        await(() -> catalogAdds.getTasks().isEmpty());
        final TaskExecutor<?> kpis = executor(server, BomBaseKPI.class);
        await(() -> kpis.getTasks().isEmpty());
    }

    private static TaskExecutor<?> executor(final ScarTestServer server, final Class<?> task) {
        return (TaskExecutor<?>) server.context()
                .getBeanProvider(ResolvableType.forClassWithGenerics(TaskExecutor.class, task)).getObject();
    }

    public static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(100);
        }
    }
}
