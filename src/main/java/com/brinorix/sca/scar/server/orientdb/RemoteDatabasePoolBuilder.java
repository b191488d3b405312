/*
 * Builds OrientDB connection pools for a remote database whose host, name and default user are
 * checked once, in the constructor. Each build assembles a "remote:host:port" URL and hands it to
 * a DatabasePoolFactory with the chosen user's credentials.
 */
package com.brinorix.sca.scar.server.orientdb;

import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.scar.server.orientdb.configuration.UserConfiguration;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.util.java.Suppliers;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.OrientDBConfig;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class RemoteDatabasePoolBuilder {

    private final RemoteDatabase remoteDatabase;
    private final DatabasePoolFactory databasePoolFactory;

    public RemoteDatabasePoolBuilder(RemoteDatabase remoteDatabase, DatabasePoolFactory databasePoolFactory) {
        // Rejects a null database, a missing user, or a blank name or hostname with one
        // IllegalArgumentException message.
        this.remoteDatabase = Optional.ofNullable(remoteDatabase)
                .filter(rdb -> rdb.getUser() != null)
                .filter(rdb -> StringUtils.isNotBlank(rdb.getName()))
                .filter(rdb -> StringUtils.isNotBlank(rdb.getHostname()))
                .orElseThrow(Suppliers.illegalArgument("Remote database with user is mandatory"));
        this.databasePoolFactory = Guards.notNull(databasePoolFactory,
                Suppliers.illegalArgument("Database pool factory is mandatory"));
    }

    /**
     * Uses the user from the remote database configuration that was checked in the constructor.
     */
    public ODatabasePool build(EmbeddedServer embeddedServer) {
        return build(remoteDatabase.getUser(), embeddedServer);
    }

    public ODatabasePool build(UserConfiguration user, EmbeddedServer server) {
        Guards.notNull(user, Suppliers.illegalArgument("Database user configuration is mandatory"));
        Guards.notNull(server, Suppliers.illegalArgument("Embedded server is mandatory"));

        // A null port falls back to "2424". For example, host "dbhost" with port 2425 gives
        // "remote:dbhost:2425", and with no port gives "remote:dbhost:2424".
        String port = Optional.of(remoteDatabase)
                .map(RemoteDatabase::getPort)
                .map(String::valueOf)
                .orElse("2424");

        String baseUrl = String.join(":", "remote", remoteDatabase.getHostname(), port);

        // The pool is built with a default OrientDBConfig.
        return databasePoolFactory.create(baseUrl, remoteDatabase.getName(),
                user.getLogin(), user.getPassword(), OrientDBConfig.builder().build());
    }

    public RemoteDatabase getDatabase() {
        return this.remoteDatabase;
    }

    /**
     * Pool creation is delegated to this interface, so the builder never constructs an
     * ODatabasePool itself.
     */
    public interface DatabasePoolFactory {

        ODatabasePool create(String url, String name, String login, String password, OrientDBConfig config);

    }

}
