package com.brinorix.sca.starter.configuration.path;

/**
 * Non-referenced paths
 */
public final class SCANoPath implements SCAPaths { }
