/*
 * Turns version data into VersionView objects, from either a raw graph edge or a VersionInfo. Both
 * paths encode the id with Base64 for the view's second identifier. The VersionInfo path also
 * copies optional BOM, license-policy and KPI data when present.
 */
package com.brinorix.sca.scar.server.bom.transformer;

import com.brinorix.sca.scar.server.bom.domain.VersionInfo;
import com.brinorix.sca.scar.server.bom.model.VersionView;
import com.brinorix.sca.scar.server.kpi.transformer.KpiTransformer;
import com.brinorix.sca.scar.server.util.Normalizes;
import com.brinorix.sca.scar.server.util.VertexUtils;
import com.orientechnologies.orient.core.record.OEdge;
import com.orientechnologies.orient.core.record.ORecord;

import java.util.Optional;

public class VersionTransformers {

  private VersionTransformers() {
    throw new AssertionError();
  }

  /**
   * The edge must not be null: a null edge makes orElseThrow raise IllegalArgumentException, and
   * the id is the edge's record identity as text.
   */
  public static VersionView from(OEdge versionInfo) {
    Optional<OEdge> info = Optional.ofNullable(versionInfo);
    String id = info.map(ORecord::getIdentity).map(Object::toString)
        .orElseThrow(IllegalArgumentException::new);
    return new VersionView(id, Normalizes.encodeBase64(id),
        info.filter(e -> e.getPropertyNames().contains("name")).map(e -> e.<String>getProperty("name"))
            .orElse("Unknown version"));
  }

  /**
   * The bom, license policy and KPI are each optional, and a null one leaves its view fields
   * unset; BOM creation and update instants become epoch milliseconds.
   */
  public static VersionView from(VersionInfo versionInfo) {
    VersionView view = new VersionView(versionInfo.getId(),
        Normalizes.encodeBase64(versionInfo.getId()), versionInfo.getName());
    Optional.ofNullable(versionInfo.getBom()).ifPresent(bom -> {
      view.setBomId(VertexUtils.encodeId(bom));
      view.setCreated(bom.getCreated().toEpochMilli());
      view.setUpdated(bom.getUpdated().toEpochMilli());
      view.setStep(bom.getReviewStep());
    });
    Optional.ofNullable(versionInfo.getLicensePolicy()).map(VertexUtils::encodeId)
        .ifPresent(view::setLicensePolicy);
    Optional.ofNullable(versionInfo.getKpi()).map(KpiTransformer::countersFrom)
        .ifPresent(view::setCounter);
    return view;
  }
}
