package avdstandin;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import cn.priladex.avd.ShadowAVDEngine;

/**
 * Makes Robolectric reset the engine stand-in between tests: it calls the @Resetter of shadows
 * that a ShadowProvider names, not of those listed in robolectric.properties alone. It lives
 * outside the instrumented packages, since Robolectric builds it before it can run them.
 */
public class AvdShadowProvider implements ShadowProvider {
	@Override
	public void reset(ClassTracker classTracker) {
		ShadowAVDEngine.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
