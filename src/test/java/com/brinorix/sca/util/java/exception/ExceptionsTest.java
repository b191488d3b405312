package com.brinorix.sca.util.java.exception;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.Launcher;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ExceptionsTest {

    /** A restart request or a mapped domain error must keep its type through the wrapping layers of the start. */
    @Test
    void keepsRuntimeExceptionsAndWrapsCheckedOnes() {
        final RuntimeException restart = new Launcher.RestartException();
        assertThat(Exceptions.wrap(restart)).isSameAs(restart);

        final IOException io = new IOException("disk");
        // IOException becomes UncheckedIOException, so I/O failures stay catchable by type; other
        // checked exceptions get a plain RuntimeException.
        assertThat(Exceptions.wrap(io)).isInstanceOf(UncheckedIOException.class).hasCause(io);

        final Exception checked = new Exception("checked");
        assertThat(Exceptions.wrap(checked)).isExactlyInstanceOf(RuntimeException.class).hasCause(checked);
    }
}
