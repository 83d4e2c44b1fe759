package com.download;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runs GameSelector's app under Robolectric: its manifest and resources are another .ap_ than the
 * game app's, named in selector_test_config.properties.
 */
public class SelectorRunner extends RobolectricTestRunner {
	public SelectorRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		try (InputStream in = SelectorRunner.class.getClassLoader().getResourceAsStream("selector_test_config.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return properties;
	}
}
