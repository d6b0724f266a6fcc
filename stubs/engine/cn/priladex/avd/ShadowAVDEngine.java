package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for AVDEngine's native half: engine options, error texts and the SDK log file, kept
 * in {@link AvdServer}. Its resetter clears the server between tests.
 */
@Implements(AVDEngine.class)
public class ShadowAVDEngine {

	@Implementation
	protected boolean nativeisWorking() {
		return AvdServer.working;
	}

	@Implementation
	protected static void nativelog2SDK(int severity, String msg) {
		if (null == AvdServer.logFile) return;
		try (FileWriter w = new FileWriter(AvdServer.logFile, true)) {
			w.write(AVDEngine.LoggingSeverity.values()[severity] + " " + msg + "\n");
		} catch (IOException e) {
			AvdServer.logFile = null;
		}
	}

	/** The text of an ErrorCode constant, made from its name: 1008 gives "Invalid Arg (1008)". */
	@Implementation
	protected static String nativegetErrorMessage(int code) {
		for (Field f : ErrorCode.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || f.getName().startsWith("Err_Base")) continue;
			try {
				if (f.getInt(null) == code) {
					String name = f.getName().replaceFirst("^(Err|AVD)_", "");
					return name.replace('_', ' ') + " (" + code + ")";
				}
			} catch (IllegalAccessException e) {
				break;
			}
		}
		return "Unknown error (" + code + ")";
	}

	@Implementation
	protected int nativesetLogParams(String params, String filename) {
		if (null == params) return ErrorCode.Err_Invalid_Arg;
		AvdServer.logFile = (null == filename || filename.isEmpty()) ? null : filename;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected String nativegetOption(int type) {
		String v = AvdServer.engineOptions.get(type);
		if (null != v) return v;
		return AVDEngine.Option.eo_camera_mode_frontback.ordinal() == type ? "true" : "";
	}

	@Implementation
	protected int nativesetOption(int type, String svalue) {
		if (null == svalue) return ErrorCode.Err_Invalid_Arg;
		AvdServer.engineOptions.put(type, svalue);
		return ErrorCode.AVD_OK;
	}

	/** Clears the server and the engine's Java singletons that it started. */
	@Resetter
	public static void reset() {
		AvdServer.reset();
		Tlog.enableLog2SDK(false);
		ReflectionHelpers.setStaticField(NetworkProber.class, "_networkProber", null);
	}
}
