import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the built MIDlet in MicroEmulator inside this JVM and reaches the game through the MIDlet's own
 * class loader: statics by reflection, keys through GloftKIKO.appManager. RMS is MicroEmulator's file store
 * under user.home, which the build points at target/test-home. Play tests extend it for its polling and
 * field helpers.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static ClassLoader loader;

	/** Starts from the JAD (with its IGP entries), or from target/classes when fromJad is false. */
	public static void launch(boolean fromJad, boolean clearStore) throws Exception {
		Object old = MIDletBridge.getCurrentMIDlet();
		if (loader != null) {
			// The old game saves progress as its loop ends (a frame may reset state): wait for its
			// end before the store goes.
			for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == old; i++) {
				set("AppManager", "state", new Integer(0));
				Thread.sleep(20);
			}
			Thread.sleep(300);
		}
		if (clearStore)
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		if (fromJad)
			Headless.main(new String[] { "--rms", "file", System.getProperty("kiko.jad") });
		else
			Headless.main(new String[] { "--rms", "file", "--appclasspath", "target/classes", "GloftKIKO" });
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == old)
			if (System.currentTimeMillis() > end)
				throw new AssertionError("MIDlet did not start");
			else
				Thread.sleep(20);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Launches fresh and waits for the main menu (answering ENABLE SOUND? with NO). */
	public static void toMainMenu(boolean fromJad) throws Exception {
		launch(fromJad, true);
		waitFor("sceneId", 5, 30000);
		waitFor("state", 5, 10000);
		press(RIGHT_SOFT);
		waitFor("state", 4, 20000);
		waitFor("state", 5, 20000);
	}

	/** Enters the main-menu key sequence that unlocks every map, then leaves its page. */
	public static void unlockAll() throws Exception {
		int[] keys = { Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM8, Canvas.KEY_NUM3,
				Canvas.KEY_NUM2, Canvas.KEY_NUM7, Canvas.KEY_POUND };
		for (int i = 0; i < keys.length; i++)
			press(keys[i]);
		waitFor("transitionTarget", 23, 10000);
		sleep(300);
		press(FIRE);
		waitFor("state", 4, 10000);
		waitFor("state", 5, 10000);
	}

	/** From a fresh start: unlocks every map, picks the map in SELECT LEVEL and enters play past its intro. */
	public static void playMap(int map) throws Exception {
		enterMap(map);
		for (int i = 0; i < 20 && ((Boolean) get("scriptActive")).booleanValue(); i++)
			hold(FIRE, 200);
		waitFor("AppManager", "scriptActive", Boolean.FALSE, 10000);
	}

	/** As playMap, but returns on the first frame of play with the level intro running. */
	public static void enterMap(int map) throws Exception {
		toMainMenu(true);
		unlockAll();
		waitForScene(0);
		press(FIRE);
		waitForScene(1);
		for (int i = 0; i < map; i++)
			down(i + 2);
		press(FIRE);
		waitFor("state", 7, 20000);
		press(FIRE);
		waitFor("state", 8, 10000);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	public static Class type(String name) throws Exception {
		return loader.loadClass(name);
	}

	public static Object get(String className, String field) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	public static Object get(String field) throws Exception {
		return get("AppManager", field);
	}

	public static int num(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	public static void set(String className, String field, Object value) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Object call(String method, Class[] types, Object[] args) throws Exception {
		Method m = type("AppManager").getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	public static int objField(Object obj, String field) throws Exception {
		return ((Number) type("GameObject").getField(field).get(obj)).intValue();
	}

	/** A condition polled by until. */
	abstract static class Cond {
		abstract boolean ok() throws Exception;
	}

	static void until(String what, long millis, Cond c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.ok())
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out: " + what);
			else
				Thread.sleep(10);
	}

	static Object hero() throws Exception {
		return get("player");
	}

	static int get(Object o, String field) throws Exception {
		return objField(o, field);
	}

	static int hero(String field) throws Exception {
		return get(hero(), field);
	}

	static void put(Object o, String field, int value) throws Exception {
		type("GameObject").getField(field).setInt(o, value);
	}

	static Cond field(final String name, final int value) {
		return new Cond() {
			boolean ok() throws Exception {
				return num(name) == value;
			}
		};
	}

	static Cond heroIs(final String name, final int value) {
		return new Cond() {
			boolean ok() throws Exception {
				return hero(name) == value;
			}
		};
	}

	/** Waits for an AppManager static to hold the value. */
	public static void waitFor(String field, int value, long millis) throws Exception {
		waitFor("AppManager", field, new Integer(value), millis);
	}

	public static void waitFor(String className, String field, Object value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!String.valueOf(get(className, field)).equals(String.valueOf(value))) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(field + " is " + get(className, field) + ", expected " + value);
			Thread.sleep(10);
		}
	}

	/** Presses and releases a key as the phone does, once the game takes keys again. */
	public static void press(int keyCode) throws Exception {
		hold(keyCode, 60);
	}

	public static void hold(int keyCode, long millis) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (num("inputLock") > 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		Object canvas = get("GloftKIKO", "appManager");
		long frame = ((Long) get("now")).longValue();
		canvas.getClass().getMethod("keyPressed", new Class[] { int.class }).invoke(canvas, new Object[] { new Integer(keyCode) });
		// Held through two frame starts, so a frame has seen it even when frames are slow.
		for (int frames = 0; frames < 2 && System.currentTimeMillis() < end + 5000; Thread.sleep(5))
			if (frame != ((Long) get("now")).longValue()) {
				frame = ((Long) get("now")).longValue();
				frames++;
			}
		Thread.sleep(millis);
		canvas.getClass().getMethod("keyReleased", new Class[] { int.class }).invoke(canvas, new Object[] { new Integer(keyCode) });
		Thread.sleep(120);
	}

	/** The phone screen as it is now. */
	public static BufferedImage screen() {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
	}

	/** True when the screen rows top..bottom-1 hold a pixel that is not black. */
	public static boolean drawn(int top, int bottom) {
		BufferedImage image = screen();
		for (int y = top; y < bottom && y < image.getHeight(); y++)
			for (int x = 0; x < 176; x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0)
					return true;
		return false;
	}

	/** Moves a menu down to the entry index and waits until it has settled there. */
	public static void down(int index) throws Exception {
		press(DOWN);
		waitFor("menuIndex", index, 10000);
		waitFor("scrollFrames", 0, 10000);
	}

	/** Waits for a menu scene to open and its arrows to settle, so it takes keys. */
	public static void waitForScene(int scene) throws Exception {
		waitFor("sceneId", scene, 10000);
		waitFor("cursorAnim", 0, 10000);
	}

	public static void sleep(long millis) throws Exception {
		Thread.sleep(millis);
	}
}
