package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for AVImporter's native half: the engine's init and uninit (a sign-in stand-in: any
 * non-empty app key is accepted), kept in {@link AvdServer}.
 */
@Implements(AVImporter.class)
public class ShadowAVImporter {

	@Implementation
	protected static int nativeinitEngine(final AVImporter.EngineInitResultListener listener, String severuri,
			String appkey, String secretkey) {
		if (null == severuri || severuri.isEmpty() || null == appkey || appkey.isEmpty()) {
			return ErrorCode.Err_Invalid_Arg;
		}
		if (AvdServer.working) return ErrorCode.Err_Engine_DuplicateInit;
		AvdServer.working = true;
		AvdServer.serverUrl = severuri;
		AvdServer.post(new Runnable() {
			public void run() {
				listener.onEngineInitResult(ErrorCode.AVD_OK);
			}
		});
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected static int nativeuninitEngine() {
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		AvdServer.working = false;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected static boolean nativeisEngineWorking() {
		return AvdServer.working;
	}
}
