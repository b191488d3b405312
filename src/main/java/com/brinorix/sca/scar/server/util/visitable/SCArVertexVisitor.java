/*
 * Declares one visit overload for each concrete vertex type of the graph, on top of the generic
 * vertex visitor. Java picks an overload at compile time from the argument's static type, so the
 * caller must hold the vertex as its exact class to reach the matching method. The nested default
 * implementation gives every overload an empty body, so a subclass only has to override the types
 * it handles.
 */
package com.brinorix.sca.scar.server.util.visitable;

import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.CentralVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.FolderVertex;
import com.brinorix.sca.scar.server.bom.domain.ProductVertex;
import com.brinorix.sca.scar.server.bom.domain.ProjectVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.kpi.domain.KPIVertex;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.orientdb.domain.VertexVisitor;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;
import com.brinorix.sca.scar.server.user.domain.UserVertex;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;

/**
 * Visitor of the SCAr vertices: one overload per concrete vertex type.
 */
public interface SCArVertexVisitor extends VertexVisitor {

    /**
     * A new vertex type needs an overload here and another in the default implementation below;
     * otherwise every class implementing this interface directly stops compiling.
     */
    void visit(CentralVertex vertex);

    void visit(BomVertex vertex);

    void visit(ProductVertex vertex);

    void visit(ProjectVertex vertex);

    void visit(ComponentVertex vertex);

    void visit(FolderVertex vertex);

    void visit(FileVertex vertex);

    void visit(SnippetVertex vertex);

    void visit(LicenseVertex vertex);

    void visit(LicensePolicyVertex vertex);

    void visit(VulnerabilityVertex vertex);

    void visit(KPIVertex vertex);

    void visit(UserVertex vertex);

    void visit(UserRoleVertex vertex);

    /**
     * Visits nothing; extend it to handle only some vertex types.
     */
    class DefaultSCArVertexVisitor implements SCArVertexVisitor {

        /**
         * With empty bodies, a vertex type that a subclass does not override is skipped silently
         * rather than rejected.
         */
        @Override
        public void visit(CentralVertex vertex) {
        }

        @Override
        public void visit(BomVertex vertex) {
        }

        @Override
        public void visit(ProductVertex vertex) {
        }

        @Override
        public void visit(ProjectVertex vertex) {
        }

        @Override
        public void visit(ComponentVertex vertex) {
        }

        @Override
        public void visit(FolderVertex vertex) {
        }

        @Override
        public void visit(FileVertex vertex) {
        }

        @Override
        public void visit(SnippetVertex vertex) {
        }

        @Override
        public void visit(LicenseVertex vertex) {
        }

        @Override
        public void visit(LicensePolicyVertex vertex) {
        }

        @Override
        public void visit(VulnerabilityVertex vertex) {
        }

        @Override
        public void visit(KPIVertex vertex) {
        }

        @Override
        public void visit(UserVertex vertex) {
        }

        @Override
        public void visit(UserRoleVertex vertex) {
        }
    }
}
