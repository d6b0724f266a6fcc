package cn.priladex.stub;

import cn.priladex.avd.ShadowAVDEngine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Part of the engine stand-in: Robolectric resets static state between tests only through the
 * ShadowProviders that ServiceLoader finds (META-INF/services), not through the resetters of the
 * shadows listed in robolectric.properties. This one calls {@link ShadowAVDEngine#reset()} and
 * adds no shadows; it sits in a package that Robolectric does not instrument, as it must.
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
