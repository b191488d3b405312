package com.brinorix.sca.scar.server.bom.service;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.bom.domain.CatalogAdd;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.bom.model.request.BomBuildRequest;
import com.brinorix.sca.scar.server.kpi.domain.BomBaseKPI;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.task.TaskExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.ResolvableType;

/** Builds BOMs the way the program does: a folder written here, a build task, a wait for its end. */
public final class TestBoms {

    private TestBoms() {
    }

    /** A folder with the given files (relative path → content) and a package-lock.json of the given npm packages. */
    public static Path folder(final Map<String, String> files, final String... packages) throws Exception {
        // A new temporary directory on each call, so no two builds share files.
        final Path dir = Files.createTempDirectory("scar-src");
        for (Map.Entry<String, String> e : files.entrySet()) {
            // Creates the subfolders, e.g. src/ for "src/a.js"; for a top-level file the parent is
            // dir itself and already exists.
            Files.createDirectories(dir.resolve(e.getKey()).getParent());
            Files.writeString(dir.resolve(e.getKey()), e.getValue());
        }
        // Always written, even with no packages: then the dependencies object is empty. E.g. "a",
        // "b" give {"a":{"version":"1.0.0"},"b":{"version":"1.0.0"}}. Names go in as they are, so
        // they must need no JSON escaping.
        Files.writeString(dir.resolve("package-lock.json"), "{\"lockfileVersion\":1,\"dependencies\":{"
                + Stream.of(packages).map(p -> '"' + p + "\":{\"version\":\"1.0.0\"}").collect(Collectors.joining(",")) + "}}");
        return dir;
    }

    /** A build of the folder (a FILE source) with the npm package scanner, as the wizard sends it. */
    public static BomBuildRequest request(final String product, final String project, final String version, final Path folder)
            throws Exception {
        // The folder is sent as the base64url encoding of its path. The policy is always LP1.
        return new ObjectMapper().readValue(String.format("{\"product\":\"%s\",\"project\":\"%s\",\"version\":\"%s\","
                + "\"licensePolicy\":\"LP1\",\"source\":{\"type\":\"FILE\",\"folderId\":\"%s\"},\"scanners\":{\"packages\":"
                + "{\"enabled\":true,\"options\":[{\"type\":\"NPM\",\"search\":\"ROOT\"}]}}}",
                product, project, version, Normalizes.encodeBase64URL(folder.toString())), BomBuildRequest.class);
    }

    /** Starts the build, waits for its end and returns the view of the BOM it wrote. */
    public static BomView build(final ScarTestServer server, final String product, final String project, final String version,
                                final Path folder) throws Exception {
        final BomTaskService tasks = server.bean(BomTaskService.class);
        tasks.createBomBuildTask(request(product, project, version, folder));
        // The build runs as a task; the BOM exists only once no build task is left.
        await(() -> tasks.getBomBuildTasks().isEmpty());
        // A null version marks the catalog, which is skipped. The first BOM with that project and
        // version is returned, so tests keep those pairs distinct.
        return server.bean(BomService.class).getAllBoms().stream()
                .filter(b -> b.getVersion() != null && b.getProject().getName().equals(project)
                        && b.getVersion().getName().equals(version))
                .findFirst().orElseThrow(() -> new AssertionError("build wrote no BOM " + project + " " + version));
    }

    /**
     * Waits until no catalog add and no KPI computation runs: two computations of one BOM that overlap make one
     * fail on a concurrent modification, which KPIComputer ignores, so tests let each edit's computation end.
     */
    public static void settle(final ScarTestServer server) throws InterruptedException {
        // Each executor is looked up by its generic type, TaskExecutor<CatalogAdd> and
        // TaskExecutor<BomBaseKPI>, and waited for in turn.
        for (Class<?> task : new Class<?>[] {CatalogAdd.class, BomBaseKPI.class}) {
            final TaskExecutor<?> executor = (TaskExecutor<?>) server.context()
                    .getBeanProvider(ResolvableType.forClassWithGenerics(TaskExecutor.class, task)).getObject();
            await(() -> executor.getTasks().isEmpty());
        }
    }

    public static Map<String, Long> longs(final Map<String, Number> kpi) {
        // KPI values come as any Number. As longs, they compare with Map.of(..., 3L).
        return kpi.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().longValue()));
    }

    public static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 60 s. A true condition returns at once; a timeout fails the
        // test instead of hanging it.
        final long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(100);
        }
    }
}
