/*
 * Clones a Git repository into a new temporary folder and makes that folder the Bom's local source
 * path, so a later FileScanner reads the checked-out files. An optional "rev" source option
 * selects what is checked out after the clone. Scan start and finish are sent as configuration
 * events. IOException and GitAPIException are wrapped in a BomScanException.
 */
package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomCreatorEvents;
import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.exception.BomScanException;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.sshd.JGitKeyCache;
import org.eclipse.jgit.transport.sshd.SshdSessionFactoryBuilder;
import org.eclipse.jgit.util.FS;
import org.slf4j.Logger;

public class GitScanner extends Scanner {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(GitScanner.class);

    private final Bom scanning;

    /**
     * Created once per scanner and given to every SSH transport. It offers public key and then
     * password authentication and looks for keys in the ".ssh" folder under the detected user
     * home.
     */
    private final SshSessionFactory sshSessionFactory = new SshdSessionFactoryBuilder()
            .setPreferredAuthentications("publickey,password")
            .setHomeDirectory(FS.DETECTED.userHome())
            .setSshDirectory(new File(FS.DETECTED.userHome(), ".ssh"))
            .build(new JGitKeyCache());

    public GitScanner(final Bom scanning, final BomWizardConfiguration configuration) {
        super(null, configuration);
        this.scanning = scanning;
    }

    @Override
    public void scan() {
        configuration.notify(BomCreatorEvents.scan(this));
        info("Start GIT scanner");
        try {
            // Each scan creates a new folder with prefix "gcl", so repeated scans never reuse an
            // earlier clone.
            final File gitTempFolder = Files.createTempDirectory("gcl").toFile();
            final Git git = Git.cloneRepository()
                    .setTransportConfigCallback(transport -> {
                        // Only SSH transports get the session factory; HTTP and local transports
                        // use JGit defaults.
                        if (transport instanceof SshTransport) {
                            ((SshTransport) transport).setSshSessionFactory(sshSessionFactory);
                        }
                    })
                    .setDirectory(gitTempFolder)
                    .setURI(scanning.getSourcePath())
                    .call();
            // Without a "rev" option, the clone stays on the remote's default branch.
            if (configuration.getSourceOptions() != null && configuration.getSourceOptions().containsKey("rev")) {
                // a branch other than the default one exists only as a remote-tracking ref in the clone
                final String rev = configuration.getSourceOptions().get("rev");
                // If no ref named "origin/<rev>" is found, the value is passed to checkout as
                // given, for example a tag or a local branch name.
                git.checkout().setName(git.getRepository().findRef("origin/" + rev) != null ? "origin/" + rev : rev).call();
            }
            // Set only after clone and checkout succeed; a failure leaves the local path unset and
            // throws instead.
            scanning.setLocalSourcePath(gitTempFolder.getAbsolutePath());

            info("End GIT scanner");
            configuration.notify(Event.finish(getClass()));
        } catch (final IOException | GitAPIException e) {
            // "git_scanner_error" is the key carried by the exception, together with the cause.
            throw new BomScanException("git_scanner_error", "Unexpected error whilst retrieving GIT project", e);
        }

    }

    private void info(final String format, final Object... objects) {
        log(LOGGER, GitScanner.class, scanning, format, objects);
    }
}
