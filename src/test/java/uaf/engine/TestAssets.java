package uaf.engine;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test on the tests' own resource apk: the test settings (qualifier mcc999) and the DATA.zip
 * asset set; Parts has the DATA_ parts instead.
 */
public class TestAssets extends RobolectricTestRunner {

	public TestAssets(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	protected String apk() {
		return "test-zip.ap_";
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		properties.putAll(super.getBuildSystemApiProperties());
		properties.setProperty("android_resource_apk",
				properties.getProperty("android_resource_apk").replace("resources.ap_", apk()));
		return properties;
	}

	public static class Parts extends TestAssets {
		public Parts(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected String apk() {
			return "test-parts.ap_";
		}
	}
}
