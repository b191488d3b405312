/*
 * Maps opaque item ids to existing filesystem paths and checks their kind. Resolution is anchored
 * at a user root whose root component acts as the system root. findPath decodes an id, turns it
 * into a Path and accepts it only if it exists with the requested type; otherwise it throws
 * InvalidPathException.
 */
package com.brinorix.sca.scar.server.system.resolver;

import com.brinorix.sca.scar.server.system.exception.InvalidPathException;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.Opt;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class PathResolver {

    private final Path userRoot;

    public PathResolver(@NotNull Path userRoot) {
        this.userRoot = userRoot;
        // Path.getRoot returns null for a relative path such as "data/x", which the constructor
        // rejects with NoSuchElementException.
        Opt.ofNullable(userRoot.getRoot())
                .orElseThrow(() -> new NoSuchElementException("Root path required"));
    }

    @NotNull
    public Path getSystemRoot() {
        return this.userRoot.getRoot();
    }

    public Path findPath(String id, @NotNull PathType type) {
        // The id runs through Opt.ofBlankString and Normalizes.decodeBase64URL, then becomes a
        // Path, and the path must pass the existence and type test; any failure reports the
        // original id and the requested type.
        return Opt.ofBlankString(id)
                .map(Normalizes::decodeBase64URL)
                .map(Paths::get)
                .filter(isValidPath(type))
                .orElseThrow(() -> new InvalidPathException(id, type));
    }

    @Contract(pure = true)
    @NotNull
    private Predicate<Path> isValidPath(@NotNull PathType type) {
        return path -> {
            File file = path.toFile();
            // A path must exist: ALL accepts any existing path, FOLDER only a directory and FILE
            // only a regular file, so an existing directory requested as FILE is rejected.
            return file.exists() && (
                    type.equals(PathType.ALL)
                            || (type.equals(PathType.FOLDER) && file.isDirectory())
                            || (type.equals(PathType.FILE) && file.isFile())
            );
        };
    }

    public Path getUserRoot() {
        return userRoot;
    }

    public enum PathType {
        ALL,
        FILE,
        FOLDER
    }
}
