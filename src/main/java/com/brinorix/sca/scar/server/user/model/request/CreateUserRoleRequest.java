package com.brinorix.sca.scar.server.user.model.request;

/**
 * Create payload of a role, same fields as an edit.
 */
public class CreateUserRoleRequest extends EditUserRoleRequest {
}
