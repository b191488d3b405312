/*
 * Builds a FullUserView from a user vertex, nesting the user's role as converted by
 * UserRoleTransformer.from next to the id, encoded id, email, enabled flag and owner flag.
 */
package com.brinorix.sca.scar.server.user.transformer;

import com.brinorix.sca.scar.server.user.domain.FullUserVertex;
import com.brinorix.sca.scar.server.user.model.FullUserView;
import com.brinorix.sca.scar.server.util.VertexUtils;

public class UserTransformer
{
    private UserTransformer() {
        throw new AssertionError();
    }

    public static FullUserView full(final FullUserVertex user) {
        // The user's role must be non-null with a non-blank id, since UserRoleTransformer.from
        // reads and encodes it.
        return new FullUserView(user.getId(),
                                VertexUtils.encodeId(user),
                                user.getEmail(),
                                UserRoleTransformer.from(user.getUserRole()),
                                user.isEnabled(),
                                user.isOwner());
    }

}
