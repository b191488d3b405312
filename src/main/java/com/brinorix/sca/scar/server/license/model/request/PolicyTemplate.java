package com.brinorix.sca.scar.server.license.model.request;

/**
 * How a new policy is filled: blank links no license, fullBlank links every license at UNKNOWN,
 * copy takes the licenses and levels of the policy given by copyId. Lower-case, as sent in JSON.
 */
public enum PolicyTemplate {
  /**
   * Renaming a constant changes the value clients must send.
   */
  blank,
  fullBlank,
  copy
}
