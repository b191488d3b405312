package com.brinorix.sca.scar.server.analyzer.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * A file or folder of the scanned tree. A node made with a parent is appended to that parent's
 * children. Equality is identity; the UUID identifies the node when the tree is saved.
 */
public class FileNode {

    public enum FileNodeType {
        FILE,
        FOLDER
    }

    /**
     * Each instance gets a new random UUID, so a tree rebuilt from scratch gets new ids.
     */
    private final UUID uuid = UUID.randomUUID();
    private String name;
    private FileNodeType type;
    private FileNode parent;
    private final List<FileNode> children = new ArrayList<>();

    public FileNode() {
    }

    public FileNode(final String name, final FileNodeType type, final FileNode parent) {
        this.name = name;
        this.type = type;
        this.parent = parent;
        // Only this constructor links a child into its parent. setParent leaves both children
        // lists unchanged.
        if (parent != null) {
            parent.getChildren().add(this);
        }
    }

    /**
     * Built from the parent chain at call time: "/" for the root, "/a/b/" for a folder and
     * "/a/b/c.txt" for a file.
     */
    public String getPath() {
        if (parent == null) {
            return "/";
        }
        // Names are read at call time, so renaming a folder changes every descendant's path. The
        // root's own name never appears in a path.
        return parent.getPath() + name + (isFile() ? "" : "/");
    }

    /**
     * This node followed by all its descendants, depth first.
     */
    public Stream<FileNode> stream() {
        return Stream.concat(Stream.of(this), children.stream().flatMap(FileNode::stream));
    }

    /**
     * Walks down a relative path ('/' or '\' separated), creating the missing folders, and returns
     * the file node named by the last segment, created if needed.
     */
    public FileNode findOrCreate(final String relativePath) {
        // A run of separators splits as one, so "a\\b//c.txt" gives folders a and b and the file
        // c.txt. A leading separator gives an empty first segment, which is skipped below.
        final String[] segments = relativePath.split("[/\\\\]+");
        int last = segments.length - 1;
        // Trailing separators leave empty segments; the last non-empty segment names the file. An
        // empty or separator-only path returns this node.
        while (last >= 0 && segments[last].isEmpty()) {
            last--;
        }
        FileNode current = this;
        for (int i = 0; i <= last; i++) {
            final String segment = segments[i];
            if (segment.isEmpty()) {
                continue;
            }
            final FileNodeType wanted = i == last ? FileNodeType.FILE : FileNodeType.FOLDER;
            // An effectively final copy of current, so the lambda below can use it.
            final FileNode from = current;
            // A child matches only when both name and type match, so a folder and a file with the
            // same name stay separate nodes.
            current = from.getChildren().stream()
                    .filter(c -> segment.equals(c.getName()) && wanted.equals(c.getType()))
                    .findFirst()
                    .orElseGet(() -> new FileNode(segment, wanted, from));
        }
        return current;
    }

    public boolean isFile() {
        return FileNodeType.FILE.equals(type);
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public FileNodeType getType() {
        return type;
    }

    public void setType(final FileNodeType type) {
        this.type = type;
    }

    public FileNode getParent() {
        return parent;
    }

    public void setParent(final FileNode parent) {
        this.parent = parent;
    }

    public List<FileNode> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return "FileNode(" + type + " " + getPath() + ")";
    }
}
