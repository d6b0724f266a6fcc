package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Module's native half: who owns a device, from {@link AvdServer}'s room. The
 * shadows of Module's subclasses extend it, since Robolectric runs this native on the object's
 * own shadow (else a ClassCastException). They find their room through {@link #rs()}.
 */
@Implements(Module.class)
public class ShadowModule {
	@RealObject
	private Module realModule;

	/** The module's room on the server: what its nativeobj stands for. */
	protected AvdServer.RoomState rs() {
		return AvdServer.object(realModule.nativeobj);
	}

	@Implementation
	protected String nativegetOwnerId(String deviceId) {
		AvdServer.RoomState rs = rs();
		String owner = null == rs ? null : rs.devices.get(deviceId);
		return null == owner ? "" : owner;
	}
}
