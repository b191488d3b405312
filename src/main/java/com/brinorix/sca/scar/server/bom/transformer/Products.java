/*
 * Maps product, project and license-policy vertices into lightweight views that each carry the
 * record id, its encoded form and the name. The mappers are stateless static methods and depend
 * only on the given vertex and, for one project overload, a product id supplied by the caller.
 */
package com.brinorix.sca.scar.server.bom.transformer;

import com.brinorix.sca.scar.server.bom.domain.ProductVertex;
import com.brinorix.sca.scar.server.bom.domain.ProjectVertex;
import com.brinorix.sca.scar.server.bom.model.ProductView;
import com.brinorix.sca.scar.server.bom.model.ProjectView;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.license.model.LightLicensePolicyView;
import com.brinorix.sca.scar.server.util.VertexUtils;

public final class Products {

  public static ProductView from(ProductVertex entity) {
    return new ProductView(entity.getId(), VertexUtils.encodeId(entity), entity.getName());
  }

  /**
   * Only this project overload sets the product id; the single-argument overload leaves it unset.
   */
  public static ProjectView from(String productId, ProjectVertex entity) {
    ProjectView pv = new ProjectView(entity.getId(), VertexUtils.encodeId(entity), entity.getName());
    pv.setProductId(productId);
    return pv;
  }

  public static ProjectView from(ProjectVertex entity) {
    return new ProjectView(entity.getId(), VertexUtils.encodeId(entity), entity.getName());
  }

  /**
   * The final constructor argument is always false here, and the policy title is copied alongside
   * the name.
   */
  public static LightLicensePolicyView from(LicensePolicyVertex entity) {
    return new LightLicensePolicyView(
        entity.getId(), VertexUtils.encodeId(entity), entity.getName(), entity.getTitle(), false);
  }

  /**
   * Blocks instantiation of this static-only helper.
   */
  private Products() {
    throw new AssertionError();
  }
}
