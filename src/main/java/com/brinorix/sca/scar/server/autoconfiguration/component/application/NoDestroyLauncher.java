package com.brinorix.sca.scar.server.autoconfiguration.component.application;

/**
 * A {@link Launcher} with nothing to undo: {@link Launchers} never destroys it.
 */
public abstract class NoDestroyLauncher implements Launcher {

    /**
     * Final, so a subclass cannot add cleanup that would never be run.
     */
    @Override
    public final void destroy() {
        // nothing to destroy
    }
}
