package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Module's native half: who owns a device, from {@link AvdServer}'s room. The
 * shadows of Module's subclasses extend it, since Robolectric runs this native on the object's
 * own shadow (else a ClassCastException).
 */
@Implements(Module.class)
public class ShadowModule {
	@RealObject
	private Module realModule;

	@Implementation
	protected String nativegetOwnerId(String deviceId) {
		AvdServer.RoomState rs = AvdServer.object(realModule.nativeobj);
		String owner = null == rs ? null : rs.devices.get(deviceId);
		return null == owner ? "" : owner;
	}
}
