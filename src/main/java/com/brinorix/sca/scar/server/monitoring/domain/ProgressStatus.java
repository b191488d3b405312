/*
 * States shared by phases and steps; phases start PENDING, steps RUNNING.
 */
package com.brinorix.sca.scar.server.monitoring.domain;

public enum ProgressStatus {
    PENDING, RUNNING, DONE, FAILED
}
