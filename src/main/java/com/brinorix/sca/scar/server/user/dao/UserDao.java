/*
 * Reads users from OrientDB, together with the role each one is linked to through ERole edges.
 * Queries are built with jOOQ, rendered to SQL strings and wrapped in traverse expressions
 * inherited from GraphDao. getFullUsers sorts the mixed vertex and edge rows into maps keyed by
 * record id, then joins them. Only users reached by a role edge come back as FullUserVertex pairs.
 */
package com.brinorix.sca.scar.server.user.dao;

import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.user.domain.FullUserVertex;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;
import com.brinorix.sca.scar.server.user.domain.UserVertex;
import com.brinorix.sca.scar.server.user.structure.UserClassDefinition;
import com.brinorix.sca.util.java.Args;
import com.brinorix.sca.util.java.Functions;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;
import com.orientechnologies.orient.core.sql.executor.OResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jooq.Field;
import org.jooq.Query;
import org.jooq.Record;
import org.jooq.Select;
import org.jooq.SelectConditionStep;
import org.jooq.impl.DSL;

public class UserDao extends GraphDao<UserVertex> {

    /**
     * Column references used to build jOOQ conditions on user and role records.
     */
    public static class Fields {
        public static final Field<String> EMAIL     = DSL.field("email", String.class);
        public static final Field<Boolean> OWNER    = DSL.field("owner", Boolean.class);
        public static final Field<String> ROLE_TYPE = DSL.field("type", String.class);
    }

    /**
     * Reads the "count(*)" property of the first row. The Optional is empty only when no row is
     * returned.
     */
    public Optional<Long> countAll() {
        return query(session -> session
                .query(queryBuilder.selectCount().from(definition.name()).toString())
                .stream()
                .map(o -> o.<Long>getProperty("count(*)"))
                .findFirst()
        );
    }

    public Collection<FullUserVertex> findAllFullUsers() {
        return new ArrayList<>(selectFromUsers(queryBuilder.selectFrom(definition.name())));
    }

    public Optional<FullUserVertex> findFullUserByEmail(String email) {
        // The email passes through Args.notBlank before the query, and only the first match is
        // returned.
        return selectFromUsers(queryBuilder.selectFrom(definition.name()).where(Fields.EMAIL.eq(Args.notBlank(email)))).stream().findFirst();
    }

    public Optional<FullUserVertex> findFullUserById(String id) {
        // Matches on the record id meta field, with the id checked by Args.notBlank.
        return selectFromUsers(queryBuilder.selectFrom(definition.name()).where(MetaFields.rid.eq(Args.notBlank(id)))).stream().findFirst();
    }

    // Walks from the selected users over their role edges to the role vertices.
    private Collection<FullUserVertex> selectFromUsers(Select<Record> selectUsers) {
        // Traverses one step out along ERole edges, then two steps into VUserRole vertices. The
        // result rows hold users, edges and roles for getFullUsers to sort.
        final String traverseEdge = traverse(GraphDao.TraverseType.OUT_DEFINED_EDGE.value(UserClassDefinition.E.ERole.name()), "(" + selectUsers.toString() + ")", 1);
        final String traverseRole = traverse(GraphDao.TraverseType.IN_DEFINED_VERTEX.value(UserClassDefinition.V.VUserRole.name()), traverseEdge, 2);
        final Query query = queryBuilder.selectFrom(traverseRole);
        return getFullUsers(query);
    }

    // Walks back from the owner role over its role edges to the user vertex.
    public Optional<FullUserVertex> findOwnerUser() {
        // Starts from role vertices whose type field equals "OWNER" and returns the first user
        // paired with one.
        SelectConditionStep<Record> selectOwner     = queryBuilder.selectFrom(UserClassDefinition.V.VUserRole.name()).where(UserDao.Fields.ROLE_TYPE.eq("OWNER"));
        String                      traverseRole    = traverse(GraphDao.TraverseType.IN_DEFINED_EDGE.value(UserClassDefinition.E.ERole.name()), "(" + selectOwner.toString() + ")", 2, true);
        String                      traverseUser    = traverse(GraphDao.TraverseType.OUT_DEFINED_VERTEX.value(UserClassDefinition.V.VUser.name()), traverseRole, 2);
        Query                       query           = queryBuilder.selectFrom(traverseUser);
        return getFullUsers(query).stream().findFirst();
    }

    // Collects users, roles and the role edges between them, then pairs each user with its role.
    private Collection<FullUserVertex> getFullUsers(Query query) {
        return query(session -> {
            final Map<ORID, UserVertex> users = new HashMap<>();
            final Map<ORID, UserRoleVertex> roles = new HashMap<>();
            final Map<ORID, ORID> userRoles = new HashMap<>();
            session.query(query.toString()).forEachRemaining(res -> {
                // Vertices of any class other than VUser or VUserRole are ignored.
                if (res.isVertex()) {
                    final Vertex<?> vertex = findVertex(res);
                    if (UserClassDefinition.V.VUser.equals(vertex.definition())) {
                        users.put(vertex.getORID(), (UserVertex) vertex);
                    } else if (UserClassDefinition.V.VUserRole.equals(vertex.definition())) {
                        roles.put(vertex.getORID(), (UserRoleVertex) vertex);
                    }
                } else {
                    res.getEdge().ifPresent(edge -> {
                        if (checkEdgeType(edge, UserClassDefinition.E.ERole)) {
                            // Keyed by user id, so when a user has several role edges, only the
                            // last one read is kept. Users without an ERole edge are not returned.
                            userRoles.put(edge.getFrom().getIdentity(), edge.getTo().getIdentity());
                        }
                    });
                }
            });
            return userRoles.entrySet()
                            .stream()
                            .map(entry -> new FullUserVertex(users.get(entry.getKey()), roles.get(entry.getValue())))
                            .collect(Collectors.toList());
        });
    }

    /**
     * Rebuilds a typed vertex from the row's class name through UserClassDefinition.V.valueOf. A
     * row with no vertex throws IllegalStateException.
     */
    private Vertex<?> findVertex(OResult result) {
        final Optional<OVertexDocument> vdoc = result.getVertex().map(OVertexDocument.class::cast);
        return vdoc.map(ODocument::getClassName)
                   .map(Functions.forwardThrowable(UserClassDefinition.V::valueOf))
                   .map(v -> v.newInstance(vdoc.get()))
                   .map(Vertex.class::cast)
                   .orElseThrow(IllegalStateException::new);
    }

    /**
     * Binds this DAO to the VUser class, so definition.name() in the queries above names the user
     * class.
     */
    public UserDao(ODatabasePool oDatabasePool) {
        super(oDatabasePool, UserClassDefinition.V.VUser);
    }
}
