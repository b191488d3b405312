package com.brinorix.sca.scar.server.component.service;

import com.brinorix.sca.scar.server.bom.exception.ComponentNotFoundException;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.component.handler.ComponentTransforms;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.component.model.DependencyView;
import com.brinorix.sca.scar.server.sam.domain.data.ScaDependencyResult;
import com.brinorix.sca.scar.server.sam.requester.DataApiRequester;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.util.RequestUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Service used to read components
 */
public class ComponentReadService {

   /**
    * The {@link ComponentDao} instance
    */
   private final ComponentDao componentDao;
   /**
    * The SCA Data API
    */
   private final DataApiRequester dataAPI;

   /**
    * Build a {@link ComponentReadService} instance
    *
    * @param componentDao The {@link ComponentDao} instance
    * @param dataAPI      The SCA Data API
    */
   public ComponentReadService(ComponentDao componentDao, DataApiRequester dataAPI) {
      this.componentDao = componentDao;
      this.dataAPI = dataAPI;
   }

   /**
    * Find a component by its ID
    *
    * @param componentId The componentId to find
    * @return the component view
    */
   public ComponentView get(String componentId) {
      // Ids are decoded first so both encoded and raw forms resolve; an unknown id raises
      // ComponentNotFoundException carrying the id as received.
      return componentDao.findByIdWithLV(RequestUtils.decodeId(componentId))
            .map(ComponentTransforms::from)
            .orElseThrow(() -> new ComponentNotFoundException(componentId));
   }

   /**
    * Get the list of all available versions
    *
    * @param id the component Id
    * @return the list of component version
    */
   public Map<String, Long> getAllVersions(final String id) {
      // An unknown id raises a bare NoSuchElementException here, not ComponentNotFoundException as
      // in get.
      return componentDao.findById(RequestUtils.decodeId(id))
            .map(ComponentVertex::getAllVersions)
            .orElseThrow(NoSuchElementException::new);
   }

   /**
    * Find the component dependencies (latest version)
    *
    * @param componentId The componentId to find
    * @return the list of dependencies linked to this component
    */
   public Collection<DependencyView> getDependencies(String componentId) {
      // Force decoding the ID (if not auto-converted from front)
      return componentDao.findById(RequestUtils.decodeId(componentId))
            .filter(cmp -> Opt.ofBlankString(cmp.getLastVersion()).isPresent())
            .map(cmp -> getDependencies(cmp, cmp.getLastVersion()))
            .orElseGet(ArrayList::new);
   }

   /**
    * Find the component dependencies (given version)
    *
    * @param componentId      The componentId to find
    * @param componentVersion the version of the component to search for dependencies
    * @return the list of dependencies linked to this component
    */
   public Collection<DependencyView> getDependencies(String componentId, String componentVersion) {
      // Force decoding the ID (if not auto converted from front)
      return componentDao.findById(RequestUtils.decodeId(componentId))
            .map(cmp -> this.getDependencies(cmp, componentVersion))
            .orElseGet(ArrayList::new);
   }

   /**
    * Get the list of dependencies
    *
    * @param vertex           The component itself
    * @param componentVersion The reference version
    * @return The list of dependencies
    */
   private Collection<DependencyView> getDependencies(ComponentVertex vertex, String componentVersion) {
      // Only components with a non-blank SCA id are queried; all other cases fall through to an
      // empty, mutable list.
      if (Optional.ofNullable(vertex)
            .map(ComponentVertex::getScaId)
            .flatMap(Opt::ofBlankString)
            .isPresent()) {
         // Call SCA to get the dependencies of the version
         ScaDependencyResult subRes = dataAPI.getDependencies(vertex.getScaId(), componentVersion);

         // A null result from the data API yields an empty list rather than an error.
         if (subRes != null) {
            List<DependencyView> result = subRes.getDependencies().stream()
                  .map(ComponentTransforms::to)
                  .collect(Collectors.toList());

            // Browse all next entries
            while (subRes.getHref() != null) {
               // Each page's href supplies the next URL; the loop ends only when a page comes back
               // with no href, so every page must carry a null href on the last one.
               subRes = dataAPI.getDependenciesNext(subRes.getHref().getNext());
               // Results from every page are appended in order to the first page's list.
               result.addAll(subRes.getDependencies().stream()
                     .map(ComponentTransforms::to)
                     .collect(Collectors.toList()));
            }

            // Returns a mutable list holding all pages merged.
            return result;
         }
      }
      // Also returned when vertex is null, so callers never receive null.
      return new ArrayList<>();
   }
}
