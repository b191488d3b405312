/*
 * Converts role vertices into client views, either plain or with a user count taken from a
 * DetailedUserRole wrapper. Both views carry the raw id, its Base64 form from VertexUtils, the
 * name, the permission names and the type. Permissions go through parsePermissions in both cases.
 */
package com.brinorix.sca.scar.server.user.transformer;

import com.brinorix.sca.scar.server.user.domain.DetailedUserRole;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;
import com.brinorix.sca.scar.server.user.model.DetailedUserRoleView;
import com.brinorix.sca.scar.server.user.model.UserRoleView;
import com.brinorix.sca.scar.server.util.VertexUtils;

import java.util.Set;
import java.util.stream.Collectors;

public class UserRoleTransformer
{
    private UserRoleTransformer() {
        throw new AssertionError();
    }

    /**
     * Fails with IllegalArgumentException if the role id is null or blank, because
     * VertexUtils.encodeId rejects both.
     */
    public static UserRoleView from(final UserRoleVertex role) {
        return new UserRoleView(role.getId(),
                                VertexUtils.encodeId(role),
                                role.getName(),
                                UserRoleTransformer.parsePermissions(role),
                                role.getType());
    }

    public static DetailedUserRoleView detailed(final DetailedUserRole userRole) {
        // The role vertex supplies every field except the user count, which comes from the
        // wrapper.
        final UserRoleVertex role = userRole.getUserRole();
        return new DetailedUserRoleView(role.getId(),
                                        VertexUtils.encodeId(role),
                                        role.getName(),
                                        UserRoleTransformer.parsePermissions(role),
                                        role.getType(),
                                        userRole.getUserCount());
    }

    /**
     * Maps each stored permission string through UserPermission.valueOfName and back to its name,
     * then collects into a Set. Duplicates collapse and order is not kept; what an unknown name
     * does depends on valueOfName.
     */
    private static Set<String> parsePermissions(final UserRoleVertex role) {
        return role.getPermissions()
                .stream()
                .map(UserPermission::valueOfName)
                .map(UserPermission::getName)
                .collect(Collectors.toSet());
    }

}
