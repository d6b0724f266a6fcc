package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for RolePrivilege's native half: the server's roles and privileges, kept in
 * {@link AvdServer}. Like the engine, it keeps each RolePrivilege's role and privileges fields at
 * the local user's role (its own, else the default) and privileges.
 */
@DoNotInstrument // it lies in an instrumented package: instrumenting it would clash with __constructor__
@Implements(RolePrivilege.class)
public class ShadowRolePrivilege {
	@RealObject
	private RolePrivilege realRolePrivilege;

	/** The engine keeps this object's fields from now on. */
	@Implementation
	protected void __constructor__() {
		AvdServer.rolePrivilegeObjects.add(realRolePrivilege);
		AvdServer.refreshRoles();
	}

	@Implementation
	protected String nativegetDefaultRole() {
		return AvdServer.defaultRole;
	}

	@Implementation
	protected int nativesetDefaultRole(String role) {
		if (null == role || role.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		AvdServer.defaultRole = role;
		return changed("defaultRole:" + role);
	}

	@Implementation
	protected int nativesetRolePrivilege(String role, int privileges) {
		if (null == role || role.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		AvdServer.rolePrivileges.put(role, privileges);
		return changed("rolePrivileges:" + role + ":" + privileges);
	}

	@Implementation
	protected int nativegetRolePrivilege(String role) {
		Integer privileges = AvdServer.rolePrivileges.get(role);
		return null == privileges ? 0 : privileges;
	}

	/** Gives a user a role; the user's privileges become the role's. */
	@Implementation
	protected int nativeupdateUserRole(String uid, String role) {
		if (null == role || role.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		if (null == AvdServer.anyUser(uid)) return ErrorCode.Err_Not_Found;
		AvdServer.userRoles.put(uid, role);
		AvdServer.userPrivileges.remove(uid);
		return changed("userRole:" + uid + ":" + role);
	}

	@Implementation
	protected int nativeupdateUserPrivileges(String uid, int privileges) {
		if (null == AvdServer.anyUser(uid)) return ErrorCode.Err_Not_Found;
		AvdServer.userPrivileges.put(uid, privileges);
		return changed("userPrivileges:" + uid + ":" + privileges);
	}

	/** Tells every room's participants and rewrites the RolePrivilege objects' fields. */
	private static int changed(String event) {
		for (AvdServer.RoomState rs : AvdServer.rooms.values()) rs.tellParticipants(null, event);
		AvdServer.refreshRoles();
		return ErrorCode.AVD_OK;
	}
}
