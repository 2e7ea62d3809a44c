package de.brireria.nosferatu;

import java.lang.reflect.Method;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for the game: aws-java-sdk brings its own org.apache.http, which must not be
 * swapped for android-all's.
 */
public class NosferatuRunner extends RobolectricTestRunner {
	public NosferatuRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
	}
}
