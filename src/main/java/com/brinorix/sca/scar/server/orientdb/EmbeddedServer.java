/*
 * Gathers OrientDB server settings (users, storages, network protocol/listener pairs and
 * properties) through chained add calls. start copies them into a single OServerConfiguration,
 * starts the wrapped OServer and then activates it. Adds take effect only on a start that finds
 * the server inactive. destroy closes the server context and shuts the server down when it is
 * active. Storage paths are rooted in the home directory given at construction.
 */
package com.brinorix.sca.scar.server.orientdb;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.SCArApplication;
import com.brinorix.sca.scar.server.orientdb.configuration.Database;
import com.brinorix.sca.scar.server.orientdb.configuration.UserConfiguration;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.util.java.Predicates;
import com.brinorix.sca.util.java.Suppliers;
import com.orientechnologies.orient.server.OServer;
import com.orientechnologies.orient.server.config.OServerConfiguration;
import com.orientechnologies.orient.server.config.OServerEntryConfiguration;
import com.orientechnologies.orient.server.config.OServerNetworkConfiguration;
import com.orientechnologies.orient.server.config.OServerNetworkListenerConfiguration;
import com.orientechnologies.orient.server.config.OServerNetworkProtocolConfiguration;
import com.orientechnologies.orient.server.config.OServerStorageConfiguration;
import com.orientechnologies.orient.server.config.OServerUserConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.PreDestroy;

public class EmbeddedServer {

    /**
     * The default home is the application's resource location with "orientdb" appended.
     */
    public final static Path DEFAULT_HOME_DIRECTORY = SCArApplication.defaultResourceLocation(Function.identity())
            .resolve("orientdb");

    private final Path storage;
    private final OServer server;
    private final List<OServerUserConfiguration> users = new ArrayList<>();

    private final List<OServerStorageConfiguration> storages = new ArrayList<>();
    private final List<OServerNetworkProtocolConfiguration> protocols = new ArrayList<>();
    private final List<OServerNetworkListenerConfiguration> listeners = new ArrayList<>();
    private final List<OServerEntryConfiguration> properties = new ArrayList<>();

    public EmbeddedServer(OServer server, Path storage) {
        this.server = Guards.notNull(server, Suppliers.illegalArgument("must set OServer"));
        // A null storage path falls back to DEFAULT_HOME_DIRECTORY; a null OServer is rejected
        // with IllegalArgumentException.
        this.storage = Objects.requireNonNullElse(storage, DEFAULT_HOME_DIRECTORY);
    }

    public OServer getServer() {
        return server;
    }

    public List<OServerUserConfiguration> getUsers() {
        return Collections.unmodifiableList(this.users);
    }

    public List<OServerStorageConfiguration> getStorages() {
        return Collections.unmodifiableList(this.storages);
    }

    public List<OServerNetworkProtocolConfiguration> getProtocols() {
        return Collections.unmodifiableList(this.protocols);
    }

    public List<OServerNetworkListenerConfiguration> getListeners() {
        return Collections.unmodifiableList(this.listeners);
    }

    /**
     * Unlike the other getters, this returns the live list, so entries added through it go into
     * the next start's configuration.
     */
    public List<OServerEntryConfiguration> getProperties() {
        return this.properties;
    }

    /**
     * The user is added only when name, password and resource are all non-null and non-empty.
     * Otherwise the call is silently ignored; for example, an empty password adds nothing.
     */
    public EmbeddedServer addUser(String name, String password, String resource) {
        final Optional<String> oPassword = Optional.ofNullable(password)
                .filter(Predicates.notEmptyString());

        final Optional<String> oResource = Optional.ofNullable(resource)
                .filter(Predicates.notEmptyString());

        Optional.ofNullable(name)
                .filter(Predicates.notEmptyString())
                .filter(n -> oPassword.isPresent() && oResource.isPresent())
                .map(n -> new OServerUserConfiguration(n, oPassword.get(), oResource.get()))
                .ifPresent(users::add);

        return this;
    }

    /**
     * create throws an illegal-configuration exception when the database is absent or lacks a
     * login or password. In that case nothing is added.
     */
    public EmbeddedServer addStorage(String defaultPath, Optional<Database> database) {
        storages.add(create(defaultPath, database));
        return this;
    }

    public EmbeddedServer addProperty(String name, String value) {
        final Optional<String> oValue = Optional.ofNullable(value)
                .filter(Predicates.notEmptyString());

        Optional.ofNullable(name)
                .filter(Predicates.notEmptyString())
                .filter(n -> oValue.isPresent())
                .map(n -> new OServerEntryConfiguration(n, oValue.get()))
                .ifPresent(properties::add);

        return this;
    }

    /**
     * Protocol and listener are added only as a pair. If either is null, neither list changes, so
     * the two lists always have the same length.
     */
    public EmbeddedServer addNetwork(OServerNetworkProtocolConfiguration protocolConfiguration, OServerNetworkListenerConfiguration listener) {
        final Optional<OServerNetworkProtocolConfiguration> oProtocol = Optional.ofNullable(protocolConfiguration);
        final Optional<OServerNetworkListenerConfiguration> oListener = Optional.ofNullable(listener);

        oProtocol.filter(p -> oListener.isPresent())
                .ifPresent(protocols::add);

        oListener.filter(l -> oProtocol.isPresent())
                .ifPresent(listeners::add);

        return this;
    }

    public void start() throws
            NoSuchMethodException,
            IOException,
            InvocationTargetException,
            InstantiationException,
            IllegalAccessException,
            ClassNotFoundException {
        // An active server is left untouched, so calling start twice does not restart it.
        if (!this.server.isActive()) {
            OServerConfiguration configuration = new OServerConfiguration();

            // The lists are copied into arrays and new ArrayLists, so later add calls do not
            // change this configuration.
            configuration.users = users.toArray(OServerUserConfiguration[]::new);
            configuration.storages = storages.toArray(OServerStorageConfiguration[]::new);
            configuration.network = new OServerNetworkConfiguration();
            configuration.network.protocols = new ArrayList<>(protocols);
            configuration.network.listeners = new ArrayList<>(listeners);
            configuration.properties = properties.toArray(OServerEntryConfiguration[]::new);

            this.server.startup(configuration);
            // Activation follows startup, which has already received the configuration.
            this.server.activate();
        }
    }

    /**
     * Runs as a container pre-destroy callback. An inactive server is skipped.
     */
    @PreDestroy
    public void destroy() throws Exception {
        Optional.of(server)
                .filter(OServer::isActive)
                .ifPresent(oServer -> {
                    // The context is closed before the server shuts down.
                    oServer.getContext().close();
                    oServer.shutdown();
                });
    }

    /**
     * The storage name is the database name, or defaultPath when no database is given. For
     * example, home "/srv/orientdb" and name "scar" give
     * "plocal:/srv/orientdb/databases/scar/data". The path is joined with '/' on every platform.
     */
    private OServerStorageConfiguration create(String defaultPath, Optional<Database> database) {
        OServerStorageConfiguration databaseStorage = new OServerStorageConfiguration();
        String storage = database.map(Database::getName).orElse(defaultPath);

        databaseStorage.name = storage;
        databaseStorage.path = "plocal".concat(":").concat(this.storage.toString()
                .concat("/databases/")
                .concat(storage)
                .concat("/data"));
        // The user and password come only from the database. When database is empty, this throws
        // even though the name fell back to defaultPath.
        databaseStorage.userName = database.map(Database::getUser)
                .map(UserConfiguration::getLogin)
                .orElseThrow(Suppliers.illegalConfiguration("invalid user name"));
        databaseStorage.userPassword = database.map(Database::getUser)
                .map(UserConfiguration::getPassword)
                .orElseThrow(Suppliers.illegalConfiguration("invalid user password"));
        databaseStorage.loadOnStartup = true;
        return databaseStorage;
    }

}
