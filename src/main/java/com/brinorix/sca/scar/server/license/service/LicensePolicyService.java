/*
 * Manages license policies stored as graph vertices: listing, reading, creating, renaming and
 * deleting them, changing their license links, and choosing the default policy. Incoming ids are
 * decoded with RequestUtils before LicensePolicyDao or LicenseDao looks them up. Results become
 * views through LicensePolicyTransformer, which receives the default policy id from CentralDao so
 * each view can show whether its policy is the default. Request objects pass bean validation
 * before any lookup. After a link change, the KPIComputer is asked to recompute license KPIs in
 * the background for that policy id.
 */
package com.brinorix.sca.scar.server.license.service;

import com.brinorix.sca.scar.server.bom.dao.CentralDao;
import com.brinorix.sca.scar.server.bom.domain.BomLicenseVertex;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;
import com.brinorix.sca.scar.server.license.domain.LicensePolicyVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.license.exception.DuplicateLicensePolicyException;
import com.brinorix.sca.scar.server.license.exception.LicensePolicyAssignedException;
import com.brinorix.sca.scar.server.license.exception.LicensePolicyNotFoundException;
import com.brinorix.sca.scar.server.license.model.LicensePolicyView;
import com.brinorix.sca.scar.server.license.model.LightLicensePolicyView;
import com.brinorix.sca.scar.server.license.model.request.PolicyCreateRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyEditRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyRemoveLicenseRequest;
import com.brinorix.sca.scar.server.license.model.request.PolicyTemplate;
import com.brinorix.sca.scar.server.license.model.request.PolicyUpdateLicenseRequest;
import com.brinorix.sca.scar.server.license.transformer.LicensePolicyTransformer;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.util.java.Suppliers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

public class LicensePolicyService {
  private final LicenseDao licenseDao;
  private final LicensePolicyDao licensePolicyDao;
  private final CentralDao centralDao;
  private final KPIComputer kpiComputer;
  /**
   * Static, so it serializes setDefaultPolicy across all instances of this service in the JVM.
   * Only setDefaultPolicy acquires it.
   */
  private static final java.util.concurrent.locks.ReentrantLock defaultPolicyLock = new ReentrantLock();

  public LicensePolicyService(final LicenseDao licenseDao,
                              final LicensePolicyDao licensePolicyDao,
                              final CentralDao centralDao,
                              final KPIComputer kpiComputer) {
    this.licenseDao = licenseDao;
    this.licensePolicyDao = licensePolicyDao;
    this.centralDao = centralDao;
    this.kpiComputer = kpiComputer;
  }

  /**
   * Reads the default id once and passes it with every policy, so each light view can flag itself
   * as default. An empty DAO result gives an empty list.
   */
  public Collection<LightLicensePolicyView> getPolicies() {
    String defaultId = centralDao.getDefaultPolicy().getId();
    return licensePolicyDao.findAll().stream()
            .map(lp -> LicensePolicyTransformer.lightFrom(lp, defaultId))
            .collect(Collectors.toList());
  }

  /**
   * Loads the policy by its decoded id, then loads its license links as BomLicenseVertex entries
   * that carry compliance levels, and builds the full view. An unknown id raises
   * LicensePolicyNotFoundException with the id exactly as it was passed in.
   */
  public LicensePolicyView getPolicy(String id) {
    LicensePolicyVertex policy = (LicensePolicyVertex) licensePolicyDao.findById(RequestUtils.decodeId(id))
            .orElseThrow(() -> new LicensePolicyNotFoundException(id));
    List<BomLicenseVertex> licenses = licenseDao.findPolicyLicenses(policy.getId());
    String defaultId = centralDao.getDefaultPolicy().getId();
    return LicensePolicyTransformer.from(policy, defaultId, licenses);
  }

  /**
   * Validates the request, rejects a name that is taken, collects the initial links from the
   * template, then writes the vertex and its links in one transaction. It reloads the saved policy
   * by name to build the response.
   */
  public LightLicensePolicyView createPolicy(PolicyCreateRequest request) {
    this.validate(request);
    String name = request.getName();
    // A duplicate name fails here, before anything is written.
    licensePolicyDao.findByName(name).ifPresent(p -> {
      throw new DuplicateLicensePolicyException(name);
    });
    LicensePolicyVertex vertex = new LicensePolicyVertex(name);
    vertex.setTitle(request.getTitle());
    List<BomLicenseVertex> toAttach = new ArrayList<>();
    // copy reuses the license links of the policy that copyId names, keeping each link's existing
    // compliance level.
    if (PolicyTemplate.copy.equals(request.getPolicyTemplate())) {
      toAttach.addAll(licenseDao.findPolicyLicenses(RequestUtils.decodeId(request.getCopyId())));
    }
    // fullBlank links every known license with UNKNOWN compliance. Any other template leaves
    // toAttach empty, so the new policy starts with no licenses.
    if (PolicyTemplate.fullBlank.equals(request.getPolicyTemplate())) {
      toAttach.addAll(licenseDao.findAll().stream()
              .map(l -> new BomLicenseVertex(l, ComplianceLevel.UNKNOWN))
              .collect(Collectors.toList()));
    }
    // Saving and linking share one session so the policy and its links are written together. Each
    // edge's status comes from the compliance level of its entry.
    this.licensePolicyDao.withTransaction((session) -> {
      LicensePolicyVertex saved = licensePolicyDao.save(vertex, session);
      toAttach.forEach(blv -> licensePolicyDao.link(saved, blv, blv.getComplianceLevel().getLinkStatus(), session));
    });

    // The saved vertex exists only inside the lambda, so the policy is fetched again by its unique
    // name. If the fetch finds nothing, it fails with an illegal-state error.
    LicensePolicyVertex lpv = (LicensePolicyVertex) licensePolicyDao.findByName(vertex.getName())
            .orElseThrow(Suppliers.illegalState("not found"));
    String defaultId = centralDao.getDefaultPolicy().getId();
    return LicensePolicyTransformer.lightFrom(lpv, defaultId);
  }

  /**
   * The duplicate-name check runs only when the name actually changes. Resubmitting a policy's
   * current name, for example "strict" to "strict", therefore never collides with the policy
   * itself.
   */
  public void editPolicy(String id, PolicyEditRequest request) {
    this.validate(request);
    LicensePolicyVertex policy = (LicensePolicyVertex) licensePolicyDao.findById(RequestUtils.decodeId(id))
            .orElseThrow(() -> new LicensePolicyNotFoundException(id));
    String name = request.getName();
    if (!policy.getName().equals(name)) {
      licensePolicyDao.findByName(name).ifPresent(p -> {
        throw new DuplicateLicensePolicyException(name);
      });
      policy.setName(name);
    }
    // The title is overwritten on every edit with whatever value the request carries.
    policy.setTitle(request.getTitle());
    licensePolicyDao.save(policy);
  }

  /**
   * Deletes only when no BOM points at the policy and the policy is not the current default.
   * Either case raises LicensePolicyAssignedException.
   */
  public void deletePolicy(String licensePolicyId) {
    LicensePolicyVertex policy = (LicensePolicyVertex)
            this.licensePolicyDao.findById(RequestUtils.decodeId(licensePolicyId))
            .orElseThrow(() -> new LicensePolicyNotFoundException(licensePolicyId));

    // One edge is enough to block the delete, so findAny stops at the first edge.
    licensePolicyDao.findBomToPolicyEdges(policy.getId())
            .stream()
            .findAny()
            .ifPresent(ignored ->  {throw new LicensePolicyAssignedException(licensePolicyId);});

    // A null default policy is tolerated and skips this check. Ids are compared with equals.
    Optional.ofNullable(centralDao.getDefaultPolicy())
            .filter(defaultPolicy -> defaultPolicy.getId().equals(policy.getId()))
            .ifPresent(p -> {throw new LicensePolicyAssignedException(licensePolicyId);});


    licensePolicyDao.delete(policy);
  }

  /**
   * Sets a license's compliance within a policy. In one session it removes the policy's
   * EPolicyStatus link to the license, then links the license with the status derived from the
   * requested compliance.
   */
  public void addOrUpdateLicense(String id, PolicyUpdateLicenseRequest request) {
    this.validate(request);
    this.licensePolicyDao.withTransaction((session) -> {
      LicensePolicyVertex policy = (LicensePolicyVertex)
              licensePolicyDao.findById(RequestUtils.decodeId(id), session)
                      .orElseThrow(() -> new LicensePolicyNotFoundException(id));
      // An unknown license id fails with the 'Unknown license Id' supplier error, not with a
      // license not-found exception.
      LicenseVertex license = (LicenseVertex)
              licenseDao.findById(RequestUtils.decodeId(request.getUpdateId()), session)
                      .orElseThrow(Suppliers.illegalArgument("Unknown license Id"));
      // A null compliance becomes UNKNOWN. Any other value must exactly match an enum constant
      // name such as "UNKNOWN", or valueOf throws IllegalArgumentException inside the transaction.
      BOMClassDefinition.E linkStatus = Optional.ofNullable(request.getCompliance())
              .map(ComplianceLevel::valueOf)
              .orElse(ComplianceLevel.UNKNOWN)
              .getLinkStatus();
      this.licensePolicyDao.unlink(policy, license, BOMClassDefinition.E.EPolicyStatus, session);
      this.licensePolicyDao.link(policy, license, linkStatus, session);
    });

    // Runs only after the transactional block has returned without throwing, and receives the
    // decoded policy id.
    kpiComputer.computeAllBomsLicenseKPIBackground(RequestUtils.decodeId(id));
  }

  /**
   * Detaches a license from a policy without an explicit transaction, passing a null session to
   * the DAO. It then starts the same background KPI recomputation as addOrUpdateLicense.
   */
  public void removeLicense(String id, PolicyRemoveLicenseRequest request) {
    this.validate(request);
    LicensePolicyVertex policy = (LicensePolicyVertex)
            this.licensePolicyDao.findById(RequestUtils.decodeId(id))
                 .orElseThrow(() -> new LicensePolicyNotFoundException(id));
    LicenseVertex license = (LicenseVertex)
            licenseDao.findById(RequestUtils.decodeId(request.getRemoveId()))
                    .orElseThrow(Suppliers.illegalArgument("unknown license Id"));
    this.licensePolicyDao.removeLicense(policy, license, BOMClassDefinition.E.EPolicyStatus, null);

    kpiComputer.computeAllBomsLicenseKPIBackground(RequestUtils.decodeId(id));
  }


  /**
   * Passes the policy's own id as the default id, so the returned view is always flagged as the
   * default.
   */
  public LightLicensePolicyView getDefaultPolicy() {
    LicensePolicyVertex lpd = this.centralDao.getDefaultPolicy();
    return LicensePolicyTransformer.lightFrom(lpd, lpd.getId());
  }

  /**
   * Resolves the new default and stores it while holding the static lock, so concurrent calls
   * apply one at a time. The finally block releases the lock even when an unknown id makes
   * LicensePolicyNotFoundException escape.
   */
  public void setDefaultPolicy(String id) {
    defaultPolicyLock.lock();
    try {
      LicensePolicyVertex newDefault = (LicensePolicyVertex) licensePolicyDao.findById(RequestUtils.decodeId(id))
              .orElseThrow(() -> new LicensePolicyNotFoundException(id));
      centralDao.setDefaultPolicy(newDefault);
    } finally {
      defaultPolicyLock.unlock();
    }
  }

  /**
   * Builds a validator from a new factory on every call; try-with-resources closes the factory
   * once the Validator has been obtained.
   */
  private void validate(Object request) {
    Validator validator;
    try(ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
      validator = factory.getValidator();
    }

    // Class-level constraints such as ConditionalValidation are checked together with field
    // constraints. All violations are thrown at once in a single ConstraintViolationException, and
    // with no violations the method simply returns.
    Set<ConstraintViolation<Object>> violations = validator.validate(request);
    if (!violations.isEmpty()) {
      throw new ConstraintViolationException(violations);
    }
  }
}
