package uaf.engine;

import static org.junit.Assert.fail;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Reads what the engine stand-in was told, waiting for calls that come from other threads. */
public final class Calls {

	public static Object[] last(String name) {
		synchronized (Engine.calls) {
			for (int i = Engine.calls.size() - 1; i >= 0; i--) {
				if (Engine.calls.get(i)[0].equals(name)) {
					return Engine.calls.get(i);
				}
			}
		}
		return null;
	}

	public static Object[] await(String name) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			idleMainLooper();
			if (last(name) != null) {
				return last(name);
			}
			Thread.sleep(10);
		}
		fail("the engine was not told " + name + ": " + Engine.calls.size() + " calls");
		return null;
	}
}
