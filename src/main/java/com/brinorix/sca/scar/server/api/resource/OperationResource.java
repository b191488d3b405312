/*
 * Runs edit operations on components from one POST endpoint. The posted OperationRequest calls
 * back into one of the visit overloads, and each overload turns its request into one
 * ComponentEditService call. The handled kinds are merge, split, moving files and creating a
 * component from files, all under BOM_WRITE. The answer is a bare 201 whatever the operation.
 */
package com.brinorix.sca.scar.server.api.resource;

import static com.brinorix.sca.scar.server.api.util.ResourceUtils.build;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.extensionMapper;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.licenseMapper;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.pathMapper;
import static com.brinorix.sca.scar.server.component.handler.OperationHandler.versionMapper;
import static com.brinorix.sca.scar.server.user.domain.UserPermission.BOM_WRITE;

import com.brinorix.sca.scar.server.api.model.request.operation.ComponentMergeRequest;
import com.brinorix.sca.scar.server.api.model.request.operation.ComponentSplitRequest;
import com.brinorix.sca.scar.server.api.model.request.operation.CreateFileComponentRequest;
import com.brinorix.sca.scar.server.api.model.request.operation.MoveFileComponentRequest;
import com.brinorix.sca.scar.server.api.model.request.operation.OperationRequest;
import com.brinorix.sca.scar.server.api.model.request.operation.OperationRequestVisitor;
import com.brinorix.sca.scar.server.api.provider.Secured;
import com.brinorix.sca.scar.server.component.service.ComponentEditService;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.server.model.Resource;

@Singleton
@Path("operations")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class OperationResource implements OperationRequestVisitor {
    /**
     * Jersey resource model for this class, built by ResourceUtils.build under the name operation.
     */
    public static final Resource DESCRIPTION = build("operation", OperationResource.class);

    private final ComponentEditService componentService;

    @Inject
    public OperationResource(ComponentEditService componentService) {
        this.componentService = componentService;
    }

    @POST
    @Secured(BOM_WRITE)
    public Response create(OperationRequest request) {
        // This is double dispatch: the concrete request type's accept chooses which visit overload
        // runs, with this resource as the visitor.
        request.accept(this);
        // The 201 carries no body and no Location. An exception thrown from a visit method leaves
        // before this line.
        return Response.status(Status.CREATED).build();
    }

    @Override
    public void visit(ComponentMergeRequest request) {
        // The merge fields go to the service as read from the request, with no requireParam
        // checks.
        this.componentService.merge(request.getIds(), request.getName(), request.getDescription(), request.getSelectedId());
    }

    @Override
    public void visit(ComponentSplitRequest componentSplitRequest) {
        String componentId = componentSplitRequest.getId();
        // getBy() picks which OperationHandler mapper drives the split. Each case passes the same
        // component id with a different mapper; for example, a split by extension uses
        // extensionMapper.
        switch (componentSplitRequest.getBy()) {
            case extension:
                this.componentService.split(componentId, extensionMapper);
                break;
            case license:
                this.componentService.split(componentId, licenseMapper);
                break;
            case path:
                this.componentService.split(componentId, pathMapper);
                break;
            case version:
                this.componentService.split(componentId, versionMapper);
                break;
            default:
                // A by value with no case here ends in an IllegalArgumentException that names the
                // value.
                throw new IllegalArgumentException("unknown split by: " + componentSplitRequest.getBy());
        }
    }

    @Override
    public void visit(MoveFileComponentRequest moveFileComponentRequest) {
        // Moves the listed files to the destination component in one service call.
        this.componentService.moveFiles(moveFileComponentRequest.getFileIds(), moveFileComponentRequest.getDestinationId());
    }

    @Override
    public void visit(CreateFileComponentRequest createFileComponentRequest) {
        // Creates one component from the listed files with the given name and description.
        this.componentService.createFromFiles(createFileComponentRequest.getFileIds(),
                                              createFileComponentRequest.getName(),
                                              createFileComponentRequest.getDescription());
    }
}
