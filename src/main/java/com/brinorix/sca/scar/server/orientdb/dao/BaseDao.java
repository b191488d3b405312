/*
 * Runs caller-supplied work against OrientDB sessions, either on a session the caller already
 * holds or on one acquired from the pool for that call alone. The query methods return a value and
 * the execute methods return nothing, and both follow the same rule: only a session they acquired
 * themselves is closed, and only its failures are logged and remapped. The transactional wrappers
 * build on them by taking a fresh pooled session, beginning a transaction, and committing or
 * rolling back around the work. Subclasses use the jOOQ builder only to render SQL text for
 * OrientDB.
 */
package com.brinorix.sca.scar.server.orientdb.dao;

import com.brinorix.sca.scar.server.orientdb.exception.ConcurrencyConflictException;
import com.brinorix.sca.util.java.Args;
import com.brinorix.sca.util.java.exception.Exceptions;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.exception.OConcurrentModificationException;

import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.slf4j.Logger;

public class BaseDao {
    private static final Logger LOGGER = SCALoggerFactory.getLogger(BaseDao.class);

    /**
     * jOOQ context with no connection: it only renders SQL strings, which subclasses hand to
     * OrientDB queries.
     */
    protected final DSLContext queryBuilder = DSL.using(SQLDialect.MYSQL);
    private final ODatabasePool pool;

    public BaseDao(ODatabasePool pool) {
        this.pool = pool;
    }

    //*******************************
    //SELECT
    //*******************************

    /**
     * Public helper to fetch database and properly close a connection
     */
    public <T> T query(Function<ODatabaseSession, T> fetching) {
        return query(fetching, null);
    }

    public <T> T query(Function<ODatabaseSession, T> fetching, ODatabaseSession session) {
        Args.notNull(fetching);
        //If a session is already opened do not try to close it
        if (session != null) {
            // A caller-held session is neither closed nor guarded here, so exceptions from
            // fetching reach the caller unlogged and unmapped.
            return fetching.apply(session);
        }

        // try-with-resources closes the acquired session whether fetching returns or throws, so a
        // returned result must not depend on the session staying open.
        try (ODatabaseSession db = this.pool.acquire()) {
            return fetching.apply(db);
        } catch (Throwable t) {
            LOGGER.error(String.format("Failed to perform OrientDb fetch: %s", StringUtils.defaultString(t.getMessage(), "Unknown error!")));
            throw mapException(t);
        }
    }

    public <T> T getWithTransaction(Function<ODatabaseSession, T> functionToExecute) {
        Args.notNull(functionToExecute);
        // No session is passed to query, so the transaction always runs on a newly acquired
        // session, even if the caller holds one.
        return query(session -> {
            session.begin();
            T result;
            try {
                result = functionToExecute.apply(session);
                session.commit();
            } catch (Throwable t) {
                session.rollback();
                LOGGER.error(String.format("Failed to execute transactional query. Rollback is performed: %s", StringUtils.defaultString(t.getMessage(), "Unknown error!")));
                // The wrapped failure then passes through query's own catch, which logs it again
                // and hands it to mapException.
                throw Exceptions.wrap(t);
            }
            return result;
        });
    }

    //*******************************
    //DELETE/UPDATE
    //*******************************

    public void execute(Consumer<ODatabaseSession> executing) {
        execute(executing, null);
    }

    public void execute(Consumer<ODatabaseSession> executing, ODatabaseSession session) {
        Args.notNull(executing);
        //If a session is already opened do not try to close it
        if (session != null) {
            executing.accept(session);
            return;
        }

        try (ODatabaseSession db = this.pool.acquire()) {
            executing.accept(db);
        } catch (Throwable t) {
            LOGGER.error(String.format("Failed to perform OrientDb execute: %s", StringUtils.defaultString(t.getMessage(), "Unknown error!")));
            throw mapException(t);
        }
    }

    public void withTransaction(Consumer<ODatabaseSession> consumer) {
        if (consumer == null) {
            // A null consumer makes the call a no-op: no session is acquired and no transaction
            // begins.
            return;
        }
        execute(session -> {
            session.begin();
            try {
                consumer.accept(session);
                session.commit();
            } catch (Throwable t) {
                session.rollback();
                LOGGER.error(String.format("Failed to execute transactional query. Rollback is performed: %s", StringUtils.defaultString(t.getMessage(), "Unknown error!")));
                throw Exceptions.wrap(t);
            }
        });
    }

    private RuntimeException mapException(Throwable t) {
        // Only OConcurrentModificationException becomes ConcurrencyConflictException; every other
        // throwable goes through Exceptions.wrap.
        if (t instanceof OConcurrentModificationException) {
            return new ConcurrencyConflictException((OConcurrentModificationException) t);
        }
        return Exceptions.wrap(t);
    }

    public static class MetaFields {
        public static final Field<String> rid = DSL.field("@rid", String.class);
        public static final Field<String> clazz = DSL.field("@class", String.class);
    }

}
