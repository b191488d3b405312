/*
 * Carries the file ids, name and description for a new component and passes itself to a visitor. A
 * null visitor makes accept do nothing. Every field is filled by its setter, and none is checked
 * here.
 */
package com.brinorix.sca.scar.server.api.model.request.operation;

import java.util.List;
import java.util.Optional;

/**
 * Request to create a new component from the listed files.
 */
public class CreateFileComponentRequest extends OperationRequest {
    /**
     * These are ids kept as text; this class never resolves them to files.
     */
    private List<String> fileIds;
    private String name;
    private String description;

    @Override
    public void accept(final OperationRequestVisitor operationRequestVisitor) {
        Optional.ofNullable(operationRequestVisitor).ifPresent(visitor -> visitor.visit(this));
    }

    public List<String> getFileIds() {
        return fileIds;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setFileIds(List<String> fileIds) {
        this.fileIds = fileIds;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
