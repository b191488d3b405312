/*
 * Reads user-role vertices from OrientDB by name or type, lists their ERole edges, and counts the
 * users attached to each role. findAllDetailed traverses every role over its incoming ERole edges.
 * It tallies the edges per target role id and reports each non-owner role with that count.
 */
package com.brinorix.sca.scar.server.user.dao;

import com.brinorix.sca.scar.server.orientdb.dao.GraphDao;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.user.domain.DetailedUserRole;
import com.brinorix.sca.scar.server.user.domain.UserRoleType;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;
import com.brinorix.sca.scar.server.user.structure.UserClassDefinition;
import com.brinorix.sca.util.java.Functions;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.OEdge;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jooq.Field;
import org.jooq.Query;
import org.jooq.impl.DSL;

public class UserRoleDao extends GraphDao<UserRoleVertex> {

    /**
     * Column references for the role name and type conditions.
     */
    public static class Fields {
        public static final Field<String> NAME = DSL.field("name", String.class);
        public static final Field<String> TYPE = DSL.field("type", String.class);
    }

    // Lists all non-owner roles with the number of users linked to each of them.
    public Collection<DetailedUserRole> findAllDetailed() {
        // Traverses one step from every VUserRole along incoming ERole edges, so the rows mix role
        // vertices with their edges.
        Query traverseQuery = queryBuilder.selectFrom(traverse(GraphDao.TraverseType.IN_DEFINED_EDGE.value(UserClassDefinition.E.ERole.name()), UserClassDefinition.V.VUserRole.name(), 1));
        return query(session -> {
            final List<UserRoleVertex> userRoles = new ArrayList<>();
            final Map<ORID, Integer> userCounts = new HashMap<>();
            session.query(traverseQuery.toString()).forEachRemaining(res -> {
                if (res.isVertex()) {
                    final Optional<OVertexDocument> vdoc = res.getVertex().map(OVertexDocument.class::cast);
                    final Vertex<?> vertex = vdoc.map(ODocument::getClassName)
                                                 .map(Functions.forwardThrowable(UserClassDefinition.V::valueOf))
                                                 .map(v -> v.newInstance(vdoc.get()))
                                                 .map(Vertex.class::cast)
                                                 .orElseThrow(IllegalStateException::new);
                    if (UserClassDefinition.V.VUserRole.equals(vertex.definition())) {
                        userRoles.add((UserRoleVertex) vertex);
                    }
                } else {
                    res.getEdge().ifPresent(edge -> {
                        // The edge target is the role, so counts are keyed by role id.
                        ORID userRoleId = edge.getTo().getIdentity();
                        if (checkEdgeType(edge, UserClassDefinition.E.ERole)) {
                            Integer count = userCounts.get(userRoleId);
                            // Each ERole edge adds one. A role reached by three edges ends at 3.
                            userCounts.put(userRoleId, count == null ? 1 : count + 1);
                        }
                    });
                }
            });
            return userRoles.stream()
                            .filter(userRole -> !UserRoleType.OWNER.name().equals(userRole.getType()))
                            .map(userRole -> new DetailedUserRole(userRole, Optional.ofNullable(userCounts.get(userRole.getORID())).orElse(0)))
                            .collect(Collectors.toList());
        });
    }

    public Optional<UserRoleVertex> findByName(String name) {
        Query query = queryBuilder.selectFrom(definition.name()).where(Fields.NAME.eq(name));
        // Returns only the first role with this name, or empty when there is none.
        return listDomain(definition::newInstance, query, name).stream().findFirst();
    }

    public List<UserRoleVertex> findByType(UserRoleType type) {
        Query query = queryBuilder.selectFrom(definition.name()).where(Fields.TYPE.eq(type.name()));
        // Returns every role whose type field equals the enum's name.
        return listDomain(definition::newInstance, query, type.name());
    }

    public List<OEdge> findEdgesFromUser(String id) {
        // Returns the ERole edges that listInEdge finds for this id, without mapping them.
        return listInEdge(e -> e, id, UserClassDefinition.E.ERole);
    }

    public UserRoleDao(ODatabasePool oDatabasePool) {
        // Binds this DAO to the VUserRole class used by definition in the queries above.
        super(oDatabasePool, UserClassDefinition.V.VUserRole);
    }
}
