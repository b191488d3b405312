/*
 * Checks how Launchers orders, runs and tears down start-up launchers, and how
 * SCArApplication.start reacts to what they throw. Small launcher classes carry @Priority values
 * and record each call into a shared list, so a test can compare the recorded sequence with the
 * expected one. Another test reads the priorities of the program's own launcher classes and checks
 * that they rise strictly in the intended sequence.
 */
package com.brinorix.sca.scar.server.autoconfiguration.component.application;

import com.brinorix.sca.scar.server.application.launcher.ConfigurationMigrationLauncher;
import com.brinorix.sca.scar.server.autoconfiguration.DesktopAutoConfiguration.DesktopBrowserLauncher;
import com.brinorix.sca.scar.server.autoconfiguration.SystemTrayAutoConfiguration.TrayIconLauncher;
import com.brinorix.sca.scar.server.core.launcher.DatabaseMigrationLauncher;
import com.brinorix.sca.scar.server.core.launcher.DatabasePruningLauncher;
import com.brinorix.sca.scar.server.sam.launcher.SamConnectionLauncher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Priority;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.OrderUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** The start-up sequence: launchers run by @Priority, a failure stops the rest, a restart request reaches SCArApplication.start. */
class LaunchersTest {

    /**
     * The list is static and shared, so each test that reads it clears it first; otherwise calls
     * from an earlier test would show up in the next test's expectations.
     */
    private static final List<String> CALLS = new ArrayList<>();

    /**
     * Priority 0 is the lowest value used here, so Tray runs first; it implements Launcher
     * directly so that it records its own destroy call.
     */
    @Priority(0)
    static class Tray implements Launcher {
        public void launch() { CALLS.add("tray"); }
        public void destroy() { CALLS.add("destroy tray"); }
    }

    @Priority(20)
    static class Migration extends NoDestroyLauncher {
        public void launch() { CALLS.add("migration"); }
    }

    @Priority(100)
    static class Browser extends NoDestroyLauncher {
        public void launch() { CALLS.add("browser"); }
    }

    static class Unordered implements Launcher {
        public void launch() { CALLS.add("unordered"); }
        public void destroy() { CALLS.add("destroy unordered"); }
    }

    @Priority(20)
    static class Failing extends NoDestroyLauncher {
        /**
         * Launchers.launch passes this checked IOException to its caller as an
         * UncheckedIOException.
         */
        public void launch() throws IOException { throw new IOException("disk"); }
    }

    @Priority(20)
    static class Restarting extends NoDestroyLauncher {
        /**
         * Asks for a restart instead of failing; start turns this into a call to restart rather
         * than to exit.
         */
        public void launch() { throw new Launcher.RestartException(); }
    }

    @Test
    void launchesByPriorityAndDestroysOnlyDestroyableOnes() throws Exception {
        CALLS.clear();
        // The four are given in scrambled order and run as tray (0), migration (20), browser
        // (100), then unordered. Only the two that implement Launcher directly record a destroy,
        // and they do so in the same relative order.
        final Launchers launchers = new Launchers(List.of(new Unordered(), new Browser(), new Tray(), new Migration()));
        launchers.launch();
        launchers.destroy();
        assertThat(CALLS).containsExactly("tray", "migration", "browser", "unordered", "destroy tray", "destroy unordered");
    }

    /** The browser opens before the database migration, whose first run restarts without opening it; pruning comes last. */
    @Test
    void theProgramsLaunchersRunInTheirOrder() {
        final List<Class<?>> order = List.of(TrayIconLauncher.class, ConfigurationMigrationLauncher.class, SamConnectionLauncher.class,
                DesktopBrowserLauncher.class, DatabaseMigrationLauncher.class, DatabasePruningLauncher.class);
        // isSorted together with doesNotHaveDuplicates means the priorities must rise strictly, so
        // swapping two values or giving two of these classes the same @Priority fails here.
        assertThat(order.stream().map(OrderUtils::getPriority).collect(Collectors.toList())).isSorted().doesNotHaveDuplicates();
    }

    @Test
    void aFailingLauncherStopsTheOthers() {
        CALLS.clear();
        // Tray (0) runs, Failing (20) throws, and Browser (100) is never reached, so the log holds
        // only "tray".
        final Launchers launchers = new Launchers(List.of(new Browser(), new Failing(), new Tray()));
        assertThatThrownBy(launchers::launch).isInstanceOf(UncheckedIOException.class);
        assertThat(CALLS).containsExactly("tray");
    }

    @Test
    void startRestartsOnARestartRequestAndExitsOnAFailure() {
        assertThat(start(new Restarting())).isEqualTo("restart");
        assertThat(start(new Failing())).isEqualTo("exit");
    }

    /**
     * Runs SCArApplication.start against a mocked context whose Launchers holds only the given
     * launcher, and records restart or exit calls instead of performing them. Joining with commas
     * makes a run that both restarted and exited read "restart,exit", which fails either
     * assertion.
     */
    private static String start(final Launcher launcher) {
        final ConfigurableApplicationContext context = mock(ConfigurableApplicationContext.class);
        when(context.getBean(Launchers.class)).thenReturn(new Launchers(List.of(launcher)));
        final List<String> outcome = new ArrayList<>();
        new SCArApplication(context, args -> null) {
            @Override
            public void restart() { outcome.add("restart"); }

            @Override
            protected void exit() { outcome.add("exit"); }
        }.start();
        return String.join(",", outcome);
    }
}
