package com.brinorix.sca.scar.server;

import com.brinorix.sca.scar.server.core.component.ServerStatusHolder;
import com.brinorix.sca.scar.server.core.component.ServerStatusHolder.ServerStatus;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program as a user does, through SCArApplicationLauncher.main, on a home folder and free ports,
 * and waits until the server (after V1's restart on a new home) is READY. One server per test JVM at a time:
 * the build runs each test class in its own JVM.
 */
public final class ScarTestServer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static volatile ConfigurableApplicationContext latest;

    private final Path home;
    private final int port;

    private ScarTestServer(final Path home, final int port) {
        this.home = home;
        this.port = port;
    }

    /** Registered through context.initializer.classes: keeps the newest context, the restarted one included. */
    public ScarTestServer() {
        this(null, 0);
    }

    @Override
    public void initialize(final ConfigurableApplicationContext applicationContext) {
        latest = applicationContext;
    }

    /** Starts a server on a new temporary home folder. */
    public static ScarTestServer start(final String... args) throws Exception {
        return start(Files.createTempDirectory("scar-home"), args);
    }

    /** Starts a server on the given home folder (a scar.yml already there is read) with extra arguments. */
    public static ScarTestServer start(final Path home, final String... args) throws Exception {
        final int port = freePort();
        int dbPort = freePort();
        while (dbPort == port) {
            // a port just freed may be handed out again
            dbPort = freePort();
        }
        final List<String> all = new ArrayList<>(List.of(args));
        all.addAll(List.of("--server.data=" + home, "--server.port=" + port,
                "--sca.scar.orientdb.server.binary.ports=" + dbPort,
                "--sca.scar.orientdb.client.databases.bom.port=" + dbPort,
                "--sca.scar.openBrowser=false",
                "--context.initializer.classes=" + ScarTestServer.class.getName()));
        latest = null;
        SCArApplicationLauncher.main(all.toArray(String[]::new));
        final ScarTestServer server = new ScarTestServer(home, port);
        final long end = System.currentTimeMillis() + 180_000;
        while (server.status() != ServerStatus.READY) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("server not READY: " + server.status());
            }
            Thread.sleep(250);
        }
        return server;
    }

    private ServerStatus status() {
        final ConfigurableApplicationContext context = latest;
        // a context still refreshing (or closed by the restart) has no status to read yet
        return context == null || !context.isRunning() ? null : context.getBean(ServerStatusHolder.class).getStatus();
    }

    public ConfigurableApplicationContext context() {
        return latest;
    }

    public <T> T bean(final Class<T> type) {
        return latest.getBean(type);
    }

    public Path home() {
        return home;
    }

    public int port() {
        return port;
    }

    /** The URL of an API path, e.g. url("boms") is http://localhost:port/resources/boms */
    public String url(final String path) {
        return "http://localhost:" + port + "/resources/" + path;
    }

    public void stop() {
        final ConfigurableApplicationContext context = latest;
        if (context != null) {
            context.close();
        }
    }

    /**
     * Starts a stand-in server of stubs/ (e.g. stub("nvd/nvd_server.py", "--data", "stubs/nvd/cves.json")) on a free
     * port, given to it as --port; returns when it accepts connections. Its port is stubPort(process).
     */
    public static Process stub(final String script, final String... args) throws Exception {
        final int stubPort = freePort();
        final List<String> command = new ArrayList<>(List.of("python3", "stubs/" + script, "--port", String.valueOf(stubPort)));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).inheritIO().start();
        STUB_PORTS.put(process, stubPort);
        final long end = System.currentTimeMillis() + 20_000;
        while (true) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", stubPort)) {
                return process;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("stand-in " + script + " did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    public static int stubPort(final Process stub) {
        return STUB_PORTS.get(stub);
    }

    private static final java.util.Map<Process, Integer> STUB_PORTS = new java.util.concurrent.ConcurrentHashMap<>();

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A browser-like client: its own cookies (session, XSRF-TOKEN), the CSRF token sent back as X-XSRF-TOKEN. */
    public final class Browser {
        private final CookieManager cookies = new CookieManager();
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

        public HttpResponse<String> send(final String method, final String path, final String body) throws Exception {
            if (!"GET".equals(method) && csrf() == null) {
                send("GET", "users/whoami", null);
            }
            final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                    .header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (csrf() != null) {
                request.header("X-XSRF-TOKEN", csrf());
            }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        private String csrf() {
            return cookies.getCookieStore().getCookies().stream()
                    .filter(c -> "XSRF-TOKEN".equals(c.getName())).map(HttpCookie::getValue).findFirst().orElse(null);
        }
    }
}
