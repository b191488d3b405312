/*
 * Business rules for users and roles, sitting between request objects and UserDao and UserRoleDao.
 * Incoming ids are decoded with RequestUtils before lookup, and new record ids are encoded before
 * they are returned. Write operations validate the request first, then load the target and reject
 * owner users, owner or system roles and duplicate emails or names, and only then persist. User
 * creation and deletion refresh SAM usage stats afterwards, and creation is capped by the SAM
 * account's configured user limit.
 */
package com.brinorix.sca.scar.server.user.service;

import com.brinorix.sca.scar.server.sam.domain.SBomConfiguration;
import com.brinorix.sca.scar.server.sam.domain.SamAccount;
import com.brinorix.sca.scar.server.sam.domain.SamLinkState;
import com.brinorix.sca.scar.server.sam.handler.SamLinkContext;
import com.brinorix.sca.scar.server.sam.handler.SamUsageStatsUpdater;
import com.brinorix.sca.scar.server.security.exception.BadCredentialsException;
import com.brinorix.sca.scar.server.user.dao.UserDao;
import com.brinorix.sca.scar.server.user.dao.UserRoleDao;
import com.brinorix.sca.scar.server.user.domain.UserPermission;
import com.brinorix.sca.scar.server.user.domain.UserRoleType;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;
import com.brinorix.sca.scar.server.user.domain.UserVertex;
import com.brinorix.sca.scar.server.user.exception.AssignedUserRoleException;
import com.brinorix.sca.scar.server.user.exception.CannotAssignOwnerRoleException;
import com.brinorix.sca.scar.server.user.exception.CannotModifyOwnerException;
import com.brinorix.sca.scar.server.user.exception.CannotModifyRoleException;
import com.brinorix.sca.scar.server.user.exception.DuplicateUserException;
import com.brinorix.sca.scar.server.user.exception.DuplicateUserRoleException;
import com.brinorix.sca.scar.server.user.exception.UserNotFoundException;
import com.brinorix.sca.scar.server.user.exception.UserRoleNotFoundException;
import com.brinorix.sca.scar.server.user.model.DetailedUserRoleView;
import com.brinorix.sca.scar.server.user.model.FullUserView;
import com.brinorix.sca.scar.server.user.model.UserRoleView;
import com.brinorix.sca.scar.server.user.model.request.ChangeUserPasswordRequest;
import com.brinorix.sca.scar.server.user.model.request.CreateUserRequest;
import com.brinorix.sca.scar.server.user.model.request.CreateUserRoleRequest;
import com.brinorix.sca.scar.server.user.model.request.EditUserRequest;
import com.brinorix.sca.scar.server.user.model.request.EditUserRoleRequest;
import com.brinorix.sca.scar.server.user.structure.UserClassDefinition;
import com.brinorix.sca.scar.server.user.transformer.UserRoleTransformer;
import com.brinorix.sca.scar.server.user.transformer.UserTransformer;
import com.brinorix.sca.scar.server.util.BeanValidatorUtil;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.util.java.Suppliers;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.crypto.password.PasswordEncoder;

public class UserService {
	/**
	 * Fallback limit used when the SAM chain yields no max-user value. Combined with the +1 in
	 * isUserLimitReached, it permits one user in total: a count of 0 passes, while a count of 1 is
	 * blocked.
	 */
	private static final Integer MAX_USERS_ALLOWED = 0;

	private final PasswordEncoder passwordEncoder;

	private final UserDao userDao;
	private final UserRoleDao userRoleDao;
	/**
	 * Lazily injected by UserIOC and called only after a user is created or deleted.
	 */
	private final SamUsageStatsUpdater usageStatsFetcher;

	public UserService(PasswordEncoder passwordEncoder, UserDao userDao, UserRoleDao userRoleDao, SamUsageStatsUpdater usageStatsFetcher) {
		this.passwordEncoder = passwordEncoder;
		this.userDao = userDao;
		this.userRoleDao = userRoleDao;
		this.usageStatsFetcher = usageStatsFetcher;
	}

	// USER

	public Collection<FullUserView> getUsers() {
		return userDao.findAllFullUsers().stream()
				.map(UserTransformer::full)
				.collect(Collectors.toList());
	}

	/**
	 * The not-found exception carries the encoded id exactly as the caller passed it.
	 */
	public FullUserView getUser(String id) {
		return userDao.findFullUserById(RequestUtils.decodeId(id))
				.map(UserTransformer::full)
				.orElseThrow(() -> new UserNotFoundException(id));
	}

	public String createUser(CreateUserRequest request) {
		BeanValidatorUtil.validate(request); // Validate request
		// The limit is checked before the duplicate check, so once the limit is reached even a
		// duplicate email gets IllegalStateException rather than DuplicateUserException.
		if (this.isUserLimitReached()) {
			throw new IllegalStateException("User creation limit exceeded");
		}
		// Check for duplicate user
		userDao.findFullUserByEmail(request.getEmail()).ifPresent(existing -> { throw new DuplicateUserException(existing.getEmail()); });

		// Get user role
		UserRoleVertex userRole = userRoleDao.findById(RequestUtils.decodeId(request.getRoleId()))
				.orElseThrow(IllegalArgumentException::new);
		// An unknown roleId has already failed with a bare IllegalArgumentException. A role whose
		// type is OWNER is refused here, because this path may only grant non-owner roles.
		if (isOwnerRole(userRole)) {
			throw new CannotAssignOwnerRoleException();
		}

		UserVertex user = new UserVertex();
		user.setEmail(request.getEmail());
		// Only the encoded form is stored, and changePassword later checks it with
		// passwordEncoder.matches.
		user.setPassword(passwordEncoder.encode(request.getPassword()));
		user.setEnabled(request.isEnabled());

		// Saving the user and linking the ERole edge both use the session supplied by
		// getWithTransaction, so the two steps share one transaction.
		UserVertex saved = userDao.getWithTransaction(session -> {
			UserVertex savedUser = userDao.save(user, session);
			userDao.link(user, userRole, UserClassDefinition.E.ERole, session);
			return savedUser;
		});
		// The record id is final only once the transaction has committed.
		String userId = RequestUtils.encodeId(saved.getId());
		// Runs only if the transaction returned normally; an exception above skips the stats
		// refresh.
		this.usageStatsFetcher.updateSamUsageStats();

		return userId;
	}

	private boolean isUserLimitReached() {

		// Walks from the SamLinkContext state to the account's SBOM configuration. A null account,
		// configuration or max value anywhere along the way falls back to MAX_USERS_ALLOWED.
		Integer maxUsers = Optional.of(SamLinkContext.get())
									   .map(SamLinkState::getSamAccount)
									   .map(SamAccount::getSbomConfiguration)
									   .map(SBomConfiguration::getMaxUsers)
									   .orElse(MAX_USERS_ALLOWED);

		// An empty count blocks creation with IllegalStateException. Example: with maxUsers 5, a
		// count of 5 passes (5 >= 6 is false), so a sixth user is created, and a count of 6 then
		// blocks.
		Integer userCount = userDao.countAll()
									   .map(Long::intValue)
									   .orElseThrow(Suppliers.illegalState("Cannot count registered Users"));

		// One more user than the configured maximum is allowed
		return userCount >= maxUsers + 1;
	}

	/**
	 * The order of checks is: validate the request, load the user, refuse an owner, resolve the
	 * role, refuse the owner role, then check the email for duplicates.
	 */
	public void editUser(String id, EditUserRequest request) {
		BeanValidatorUtil.validate(request); // Validate request

		// Get user
		UserVertex user = userDao.findById(RequestUtils.decodeId(id)).orElseThrow(() -> new UserNotFoundException(id));
		// Assertions
		if (user.isOwner()) throw new CannotModifyOwnerException();

		// Get user role
		UserRoleVertex userRole = userRoleDao.findById(RequestUtils.decodeId(request.getRoleId()))
				.orElseThrow(IllegalArgumentException::new);
		if (isOwnerRole(userRole)) {
			throw new CannotAssignOwnerRoleException();
		}

		// Check for duplicate user
		if (!user.getEmail().equals(request.getEmail())) {
			// The lookup runs only when the email changes, so resubmitting the user's current
			// email does not collide with the user itself.
			userDao.findFullUserByEmail(request.getEmail()).ifPresent(u -> { throw new DuplicateUserException(u.getEmail()); });
		}

		// These changes apply to the loaded vertex in memory and are persisted only by the save
		// inside the transaction.
		user.setEmail(request.getEmail());
		user.setEnabled(request.isEnabled());
		// All ERole edges are removed before the new one is linked, so the requested role ends up
		// as the user's only ERole edge even when the role is unchanged.
		userDao.withTransaction(session -> {
			userDao.save(user, session);
			// Delete role edge
			userDao.unlinkAll(user, UserClassDefinition.E.ERole, session);
			// Recreate role edge
			userDao.link(user, userRole, UserClassDefinition.E.ERole, session);
		});
	}

	/**
	 * Owner users cannot be deleted; any other user is removed, and usage stats are refreshed
	 * afterwards.
	 */
	public void deleteUser(String id) {
		UserVertex user = userDao.findById(RequestUtils.decodeId(id)).orElseThrow(() -> new UserNotFoundException(id));
		// Assertions
		if (user.isOwner()) throw new CannotModifyOwnerException();
		// Delete user
		userDao.delete(user);
		this.usageStatsFetcher.updateSamUsageStats();
	}

	/**
	 * Unlike editUser and deleteUser, this method has no owner check, so owners can change their
	 * own password here.
	 */
	public void changePassword(String id, ChangeUserPasswordRequest request) {
		BeanValidatorUtil.validate(request); // Validate request

		// Get user
		UserVertex user = userDao.findById(RequestUtils.decodeId(id))
				.orElseThrow(() -> new UserNotFoundException(id));
		// Check password
		if (!passwordEncoder.matches(request.getCurrent(), user.getPassword())) {
			// A wrong current password stops the method before the new hash is set, so nothing is
			// saved.
			throw new BadCredentialsException();
		}
		// Set new password
		user.setPassword(passwordEncoder.encode(request.getPassword()));
		// Save user
		userDao.save(user);
	}

	// USER ROLE

	public Collection<DetailedUserRoleView> getDetailedUserRoles() {
		return userRoleDao.findAllDetailed().stream()
				.map(UserRoleTransformer::detailed)
				.collect(Collectors.toList());
	}

	public UserRoleView getUserRole(String id) {
		return userRoleDao.findById(RequestUtils.decodeId(id))
				.map(UserRoleTransformer::from)
				.orElseThrow(() -> new UserRoleNotFoundException(id));
	}

	/**
	 * hydrate takes an EditUserRoleRequest, so CreateUserRoleRequest is passed in as one. Only the
	 * name and permissions are filled on the new vertex; this method sets no type.
	 */
	public String createUserRole(CreateUserRoleRequest request) {
		BeanValidatorUtil.validate(request); // Validate request

		// Check for duplicate role
		userRoleDao.findByName(request.getName()).ifPresent(existing -> { throw new DuplicateUserRoleException(existing.getName()); });

		// Create role
		UserRoleVertex role = hydrate(request, new UserRoleVertex());
		UserRoleVertex saved = userRoleDao.save(role);
		return RequestUtils.encodeId(saved.getId());
	}

	/**
	 * Only OWNER-type roles are protected here, so DEFAULT roles remain editable, whereas
	 * deleteUserRole blocks both types.
	 */
	public void editUserRole(String id, EditUserRoleRequest request) {
		BeanValidatorUtil.validate(request); // Validate request

		// Get user role
		UserRoleVertex userRole = userRoleDao.findById(RequestUtils.decodeId(id))
				.orElseThrow(() -> new UserRoleNotFoundException(id));
		// Assertions
		if (UserService.isOwnerRole(userRole)) {
			throw new CannotModifyRoleException(userRole.getName());
		}

		// Check for duplicate role
		if (!userRole.getName().equals(request.getName())) {
			// The lookup runs only on a rename, so keeping the role's current name does not match
			// the role itself.
			userRoleDao.findByName(request.getName()).ifPresent(role -> { throw new DuplicateUserRoleException(role.getName()); });
		}

		hydrate(request, userRole);
		userRoleDao.save(userRole);
	}

	/**
	 * Each permission name goes to UserPermission.valueOfName and back through getName, so the
	 * stored strings are the enum's own names. Collecting into a Set drops repeats, so ["X","X"]
	 * is stored once. The name and permissions are replaced wholesale, and the type is left
	 * untouched.
	 */
	private UserRoleVertex hydrate(EditUserRoleRequest request, UserRoleVertex userRole) {
		final Set<String> permissions = request.getPermissions().stream()
				.map(UserPermission::valueOfName)
				.map(UserPermission::getName)
				.collect(Collectors.toSet());
		userRole.setName(request.getName());
		userRole.setPermissions(permissions);
		return userRole;
	}

	public void deleteUserRole(String id) {
		UserRoleVertex userRole = userRoleDao.findById(RequestUtils.decodeId(id)).orElseThrow(() -> new UserRoleNotFoundException(id));
		// Assertions
		if (UserService.isSystemRole(userRole)) {
			throw new CannotModifyRoleException(userRole.getName());
		}
		// anyMatch(ce -> true) is a non-empty test: a single user edge to this role blocks
		// deletion with AssignedUserRoleException.
		boolean isAssignedToExistingUsers = userRoleDao.findEdgesFromUser(userRole.getId())
				.stream()
				.anyMatch(ce -> true);
		if (isAssignedToExistingUsers) {
			throw new AssignedUserRoleException(id);
		}
		// Delete role
		userRoleDao.delete(userRole);
	}

	/**
	 * Compares the enum constant's name with the stored string, so a null type yields false
	 * instead of throwing.
	 */
	private static boolean isOwnerRole(UserRoleVertex userRole) {
		return UserRoleType.OWNER.name().equals(userRole.getType());
	}

	/**
	 * OWNER and DEFAULT are the system types. deleteUserRole refuses both, while editUserRole
	 * refuses only OWNER.
	 */
	private static boolean isSystemRole(UserRoleVertex userRole) {
		return UserRoleType.OWNER.name().equals(userRole.getType()) ||
			UserRoleType.DEFAULT.name().equals(userRole.getType());
	}
}
