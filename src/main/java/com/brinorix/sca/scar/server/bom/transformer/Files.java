package com.brinorix.sca.scar.server.bom.transformer;

import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.NodeVertex;
import com.brinorix.sca.scar.server.bom.model.FileView;
import com.brinorix.sca.scar.server.bom.model.FolderView;
import com.brinorix.sca.scar.server.bom.model.FullFileView;
import com.brinorix.sca.scar.server.bom.model.NodeView;
import com.brinorix.sca.scar.server.component.model.FullComponentView;
import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;
import com.brinorix.sca.scar.server.license.transformer.LicenseTransformer;
import com.brinorix.sca.scar.server.util.VertexUtils;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Map;
import java.util.stream.Collectors;

public final class  Files {

  /**
   * Throwing here keeps this static helper class from being instantiated, even reflectively.
   */
  private Files() {
    throw new AssertionError();
  }

  /**
   * Resolves each license id from the entity through the compliance map, keeping the order of
   * getLicenses().
   */
  public static FileView from(FileVertex entity, Map<String, ComplianceLevel> allColors) {
    return new FileView(entity.getId(),
        VertexUtils.encodeId(entity), entity.getName(),
        entity.getPath(), entity.getSha256(), entity.getSha1(), entity.getMd5(),
        entity.getSize(), entity.getVersion(), entity.getComments(), entity.getCopyright(),
        entity.getLicenses().stream()
            .map(id -> LicenseTransformer.fromLight(id, allColors))
            .collect(Collectors.toList()));

  }

  /**
   * Passes null rather than an empty list for licenses, so callers must handle a FileView with no
   * license list at all.
   */
  public static FileView from(FileVertex entity) {
    return new FileView(entity.getId(),
        VertexUtils.encodeId(entity), entity.getName(),
        entity.getPath(), entity.getSha256(), entity.getSha1(), entity.getMd5(),
        entity.getSize(), entity.getVersion(), entity.getComments(), entity.getCopyright(),
        null);

  }

  /**
   * Same license resolution as the two-argument overload, plus the given component view.
   */
  public static FullFileView from(FileVertex entity, Map<String, ComplianceLevel> allColors,
      FullComponentView fullComponentView) {
    return new FullFileView(entity.getId(),
        VertexUtils.encodeId(entity), entity.getName(),
        entity.getPath(), entity.getSha256(), entity.getSha1(), entity.getMd5(),
        entity.getSize(), entity.getVersion(), entity.getComments(), entity.getCopyright(),
        entity.getLicenses().stream()
            .map(id -> LicenseTransformer.fromLight(id, allColors))
            .collect(Collectors.toList()), fullComponentView);
  }

  public static NodeView from(NodeVertex nodeVertex, String bomId,
      Map<String, ComplianceLevel> allColors) {
    // Folders carry only id, encoded id, name and bomId, with no hashes or licenses.
    if (nodeVertex.isFolder())
      return new FolderView(nodeVertex.getId(), VertexUtils.encodeId(nodeVertex),
          nodeVertex.getName(), bomId);

    // A non-folder node must be a FileVertex instance, or this cast throws ClassCastException; its
    // underlying document and licenses are rewrapped, then passed to the license-resolving
    // overload.
    FileVertex fileVertex = new FileVertex((OVertexDocument) nodeVertex.getVertex(),
        ((FileVertex) nodeVertex).getLicenses());

    return from(fileVertex, allColors);
  }

}
