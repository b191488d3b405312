/*
 * Gives typed access to one OrientDB document class described by a DClassDefinition: saves,
 * deletes, lookups by record id and full listings, each wrapping records in DOMAIN objects through
 * definition::newInstance. Every operation goes through BaseDao.query, so each one accepts an
 * optional caller-held session and otherwise runs on its own pooled session. Listings funnel
 * through one listDocuments method. It runs the SQL and keeps only document records. It drops
 * records that the wrapper cannot build or that report themselves invalid, and it returns a fully
 * collected list.
 */
package com.brinorix.sca.scar.server.orientdb.dao;

import com.brinorix.sca.scar.server.orientdb.domain.Document;
import com.brinorix.sca.scar.server.orientdb.structure.DClassDefinition;
import com.brinorix.sca.util.java.Args;
import com.brinorix.sca.util.java.Predicates;
import com.brinorix.sca.util.java.Suppliers;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.executor.OResultSet;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jooq.Query;

public class DocumentDao<DOMAIN extends Document> extends BaseDao {
    protected final DClassDefinition definition;

    public DocumentDao(ODatabasePool oDatabasePool, DClassDefinition definition) {
        super(oDatabasePool);
        // A null definition fails at construction with IllegalArgumentException, so later methods
        // can use definition without checks.
        this.definition = Optional.ofNullable(definition).orElseThrow(Suppliers.illegalArgument("definition is mandatory"));
    }
    //*******************************
    //SAVE/DELETE
    //*******************************

    public DOMAIN save(DOMAIN toSave) {
        return save(toSave, null);
    }

    public DOMAIN save(DOMAIN toSave, ODatabaseSession existingSession) {
        // Refreshing with definition::newInstance means the result is a new DOMAIN wrapping the
        // record returned by session.save, not the object passed in.
        return saveDocument(Optional.ofNullable(toSave).orElseThrow(Suppliers.illegalArgument("element is mandatory")), definition::newInstance, existingSession);
    }

    protected <TYPE extends Document> TYPE saveDocument(TYPE element, Function<ODocument, TYPE> refresh, ODatabaseSession existingSession) {
        // When refresh is null, the element is saved and returned itself; either branch calls
        // session.save exactly once.
        return query(session -> Optional.ofNullable(refresh).map(f -> f.apply((ODocument) session.save(element.getDocument()))).orElseGet(() -> {
            session.save(element.getDocument());
            return element;
        }), existingSession);

    }

    public void delete(DOMAIN toDelete) {
        delete(toDelete, null);
    }

    public void delete(DOMAIN toDelete, ODatabaseSession existingSession) {
        deleteDocument(Args.notNull(toDelete, "element is mandatory"), existingSession);
    }

    protected <TYPE extends Document> void deleteDocument(TYPE element, ODatabaseSession existingSession) {
        // Deletes by record id only, so the element's other fields play no part.
        query(session -> session.delete(element.getORID()), existingSession);
    }

    //*******************************
    //SELECT
    //*******************************

    public Optional<DOMAIN> findById(String id) {
        return findById(id, null);
    }

    public Optional<DOMAIN> findById(String id, ODatabaseSession session) {

        // A null id, or one rejected by Predicates.notEmptyString, returns empty without querying.
        if (Optional.ofNullable(id).filter(Predicates.notEmptyString()).isPresent()) {
            // The rid condition renders as a ? placeholder when listDocuments calls getSQL, and id
            // is passed again as the argument that fills it.
            Query query = queryBuilder.selectFrom(definition.name())
                    .where(BaseDao.MetaFields.rid.eq(id));
            // Only exactly one match yields a value; zero rows, or more than one, give an empty
            // Optional.
            return Optional.ofNullable(listDomain(session, definition::newInstance, query, id)).filter(l -> l.size() == 1)
                    .map(Collection::stream)
                    .flatMap(Stream::findFirst);
        }
        return Optional.empty();
    }

    public List<DOMAIN> findAll() {
        // Selects every record of the class with no arguments; records that fail wrapping or
        // validation are left out, as in every listing here.
        return listDomain(definition::newInstance, queryBuilder.selectFrom(definition.name()));
    }

    //*******************************
    //HELPERS
    //*******************************
    public List<DOMAIN> listDomain(Function<ODocument, DOMAIN> newInstance, Query query, Object... args) {
        return listDocuments(newInstance, query, args);
    }

    public List<DOMAIN> listDomain(ODatabaseSession existingSession, Function<ODocument, DOMAIN> newInstance, Query query, Object... args) {
        return listDocuments(existingSession, newInstance, query, args);
    }

    public <DOCUMENT extends Document> List<DOCUMENT> listDocuments(Function<ODocument, DOCUMENT> newInstance, Query query, Object... args) {
        return listDocuments(null, newInstance, query, args);
    }

    public <DOCUMENT extends Document> List<DOCUMENT> listDocuments(ODatabaseSession session, Function<ODocument, DOCUMENT> newInstance, Query query, Object... args) {
        return listDocuments(session, newInstance, query.getSQL(), args);
    }

    public <DOCUMENT extends Document> List<DOCUMENT> listDocuments(ODatabaseSession existingSession, Function<ODocument, DOCUMENT> newInstance, String query, Object... args) {
        return query(session -> {
            // The list is collected before the result set closes and, for a pooled session, before
            // the session closes, so no lazy stream escapes.
            try (OResultSet resultSet = session.query(query, args)) {
                return resultSet
                .elementStream()

                // Filter for DB objects that are instances of document
                .filter(e -> e instanceof ODocument)

                //convert object as Document
                .map(ODocument.class::cast)

                //convert document in DOMAIN document wrapper and catch conversion error
                .map(d -> {
                    try {
                        // A wrapper that throws drops that record silently; the rest of the list
                        // still comes back, in result-set order.
                        return Optional.of(newInstance.apply(d));
                    } catch (Throwable t) {
                        //TODO log error;
                        //Ignore error
                        return Optional.<DOCUMENT>empty();
                    }
                })
                //Filter mapping errors
                .filter(Optional::isPresent)
                .map(Optional::get)
                //Filter invalid object
                .filter(Document::isValid)
                //Collect
                .collect(Collectors.toList());
            }
        }, existingSession);
    }
}
