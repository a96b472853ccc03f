/*
 * Drives the app from launch through the main menu and each screen it opens, pressing keys through
 * Phone and waiting on game fields such as state, sceneId and menuIndex. Most tests start with
 * Phone.toMainMenu, whose false argument leaves IGP disabled and the more-games entry out of the
 * carousel. Two tests relaunch the app to check that values stored in the record store file KK.rs
 * come back. The carousel helpers read currentSceneItems, where each item's low 16 bits name the
 * entry and higher bits carry flags such as the hidden mark.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The start, the main menu and every screen it opens, as a player reaches them. */
public class MenuTest {

	/**
	 * The menu item at a carousel index, flags included.
	 */
	private static int item(int index) throws Exception {
		return ((int[]) Phone.get("currentSceneItems"))[index];
	}

	/** Moves the main-menu carousel to the entry showing the item. */
	private static void moveTo(int item) throws Exception {
		// Makes at most 10 RIGHT presses. After each, it waits up to 3 s for menuIndex to change
		// and then for scrollFrames to reach 0, so the next press is not sent mid-scroll. If the
		// item is never found, the assertion below fails.
		for (int i = 0; i < 10 && (item(Phone.num("menuIndex")) & 0xFFFF) != item; i++) {
			int index = Phone.num("menuIndex");
			Phone.press(Phone.RIGHT);
			for (int k = 0; k < 300 && index == Phone.num("menuIndex"); k++)
				Phone.sleep(10);
			Phone.waitFor("scrollFrames", 0, 10000);
		}
		assertEquals(item, item(Phone.num("menuIndex")) & 0xFFFF);
	}

	@Test
	public void startShowsIntroPagesAskForSoundThenMenuOverBackdrop() throws Exception {
		Phone.launch(true, true);
		Phone.waitFor("state", 2, 30000);
		Phone.waitFor("pageIndex", 2, 10000);
		Phone.waitFor("sceneId", 5, 30000);
		assertTrue("intro page drawn", Phone.drawn(0, 206));
		assertFalse(((Boolean) Phone.get("musicOn")).booleanValue());
		// LEFT_SOFT answers the sound question with yes and turns music on; states 4 and 5 then
		// lead to the main menu in scene 0.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("AppManager", "musicOn", Boolean.TRUE, 10000);
		Phone.waitFor("state", 4, 10000);
		Phone.waitFor("state", 5, 10000);
		assertEquals(0, Phone.num("sceneId"));
		assertTrue("backdrop script held", ((Boolean) Phone.get("scriptHold")).booleanValue());
		// Sprite slot 28 holds the title, and smoothX must change within 80 polls of 100 ms.
		assertNotNull("title sprite", ((Object[]) Phone.get("sprites"))[28]);
		int x = Phone.num("smoothX");
		for (int i = 0; i < 80 && x == Phone.num("smoothX"); i++)
			Phone.sleep(100);
		assertTrue("backdrop camera moves", x != Phone.num("smoothX"));
	}

	@Test
	public void carouselMovesAndHidesContinueWithoutSave() throws Exception {
		Phone.toMainMenu(true);
		assertFalse(((Boolean) Phone.get("musicOn")).booleanValue());
		// Item bit 131072 marks CONTINUE hidden when there is no save, and the carousel starts on
		// index 2.
		assertTrue("CONTINUE hidden", (item(1) & 131072) != 0);
		assertEquals(2, Phone.num("menuIndex"));
		Phone.press(Phone.RIGHT);
		Phone.waitFor("scrollDirection", -1, 10000);
		Phone.waitFor("menuIndex", 3, 10000);
		Phone.waitFor("scrollFrames", 0, 10000);
		Phone.press(Phone.LEFT);
		Phone.waitFor("menuIndex", 2, 10000);
		Phone.waitFor("scrollFrames", 0, 10000);
		// From index 2 a second LEFT lands on index 7, not on the hidden CONTINUE at index 1.
		Phone.press(Phone.LEFT);
		Phone.waitFor("menuIndex", 7, 10000);
	}

	@Test
	public void newGameLoadsTitleThenPlayWithHud() throws Exception {
		Phone.toMainMenu(true);
		// With no map reached beyond 0, FIRE on index 2 starts the game: states 6 and 7 load map
		// 0, and a second FIRE enters play in state 8.
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 6, 10000);
		Phone.waitFor("state", 7, 20000);
		assertEquals(0, Phone.num("pendingMapId"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 8, 10000);
		assertEquals(0, Phone.num("currentMapId"));
		assertNotNull(Phone.get("player"));
		// Holding FIRE for 400 ms skips the intro script; the HUD must then be drawn at (177,
		// 206).
		Phone.hold(Phone.FIRE, 400);
		Phone.sleep(1500);
		assertFalse("intro skipped", ((Boolean) Phone.get("scriptActive")).booleanValue());
		assertTrue("HUD drawn", Phone.drawn(177, 206));
	}

	@Test
	public void selectLevelListsReachedMapsAndLoadsOne() throws Exception {
		Phone.toMainMenu(true);
		// Set before FIRE, so the same press opens level selection (scene 1) instead of loading
		// map 0; the list shows maps 0..2, and the chosen entry loads map 2.
		Phone.set("AppManager", "maxMapReached", new Integer(2));
		Phone.press(Phone.FIRE);
		Phone.waitForScene(1);
		assertEquals("maps 0..2", 3, Phone.num("visibleItemCount"));
		Phone.down(2);
		Phone.down(3);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 7, 20000);
		assertEquals(2, Phone.num("currentMapId"));
	}

	@Test
	public void optionsToggleAndSoundFxSurvivesRestart() throws Exception {
		Phone.toMainMenu(true);
		// Options is item 3; FIRE there turns music on, and after Phone.down(2), FIRE turns sound
		// effects off.
		moveTo(3);
		Phone.press(Phone.FIRE);
		Phone.waitForScene(2);
		assertTrue(((Boolean) Phone.get("soundOn")).booleanValue());
		Phone.press(Phone.FIRE);
		Phone.waitFor("AppManager", "musicOn", Boolean.TRUE, 10000);
		Phone.down(2);
		Phone.press(Phone.FIRE);
		Phone.waitFor("AppManager", "soundOn", Boolean.FALSE, 10000);
		// Leaving options with RIGHT_SOFT writes KK.rs in the emulator's suite folder; relaunching
		// then restores soundOn as false.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScene(0);
		assertTrue(new File(System.getProperty("user.home"), ".microemulator/suite-KIKO/KK.rs").exists());
		Phone.launch(true, false);
		Phone.waitFor("sceneId", 5, 30000);
		assertFalse("SOUND FX OFF kept", ((Boolean) Phone.get("soundOn")).booleanValue());
	}

	@Test
	public void helpAndAboutPageThroughAndBack() throws Exception {
		Phone.toMainMenu(true);
		// Help is item 5, whose text starts at string 25; About is item 6, starting at 30.
		moveTo(5);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 11, 10000);
		assertEquals(25, Phone.num("textBase"));
		Phone.press(Phone.RIGHT);
		Phone.waitFor("pageIndex", 1, 10000);
		Phone.press(Phone.LEFT);
		Phone.waitFor("pageIndex", 0, 10000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("state", 5, 10000);
		moveTo(6);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 11, 10000);
		assertEquals(30, Phone.num("textBase"));
		assertEquals("1.0.0", Phone.get("appVersion"));
		String about = (String) Phone.call("getString", new Class[] { int.class, int.class },
				new Object[] { new Integer(1), new Integer(30) });
		// Counts '*' by comparing lengths before and after removing them: the about text must hold
		// exactly one.
		assertEquals(1, about.length() - about.replace("*", "").length());
		// Nine RIGHT presses page past the last about page and return to the menu in state 5.
		for (int i = 0; i < 9; i++)
			Phone.press(Phone.RIGHT);
		Phone.waitFor("state", 5, 10000);
	}

	@Test
	public void moreGamesBadgeListAndPlatformRequest() throws Exception {
		Phone.toMainMenu(true);
		assertFalse(((Boolean) Phone.get("igpVisited")).booleanValue());
		// 0xFFFF is the more-games entry; after 800 ms its badge's blinkTick must be above 2.
		moveTo(0xFFFF);
		Phone.sleep(800);
		assertTrue("badge blinking", Phone.num("blinkTick") > 2);
		Phone.press(Phone.FIRE);
		// Opening it (state 12) sets igpVisited at once; phase 1 then reports loadTotal 2.
		Phone.waitFor("state", 12, 10000);
		assertTrue(((Boolean) Phone.get("igpVisited")).booleanValue());
		Phone.waitFor("IGP", "phase", new Integer(1), 10000);
		assertEquals(2, ((Number) Phone.get("IGP", "loadTotal")).intValue());
		// RIGHT then FIRE issues a platform request; after 1.2 s its URL is recorded and nothing
		// is left pending.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.sleep(1200);
		assertEquals("http://localhost:8080/news", Phone.get("PlatformRequester", "requestUrl"));
		assertFalse(((Boolean) Phone.get("PlatformRequester", "requestPending")).booleanValue());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("state", 5, 10000);
		// Back in the menu, the carousel stands on index 3, and a relaunch still reports
		// igpVisited from the record store.
		assertEquals(3, Phone.num("menuIndex"));
		Phone.launch(true, false);
		Phone.waitFor("sceneId", 5, 30000);
		assertTrue("visit kept in RMS IGP", ((Boolean) Phone.get("igpVisited")).booleanValue());
	}

	@Test
	public void withoutIgpTheEntryIsAbsent() throws Exception {
		Phone.toMainMenu(false);
		assertFalse(((Boolean) Phone.get("IGP", "enabled")).booleanValue());
		int[] row = (int[]) Phone.get("currentSceneItems");
		// With IGP off, no item's low 16 bits may equal 0xFFFF.
		for (int i = 0; i < row.length; i++)
			assertTrue((row[i] & 0xFFFF) != 0xFFFF);
	}

	@Test
	public void exitAsksThenNoReturnsAndYesEnds() throws Exception {
		Phone.toMainMenu(true);
		// Exit is item 7 and asks in scene 4. RIGHT_SOFT declines, back to scene 0 with the
		// carousel still on Exit; LEFT_SOFT confirms, ending in state 0.
		moveTo(7);
		Phone.press(Phone.FIRE);
		Phone.waitForScene(4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScene(0);
		Phone.press(Phone.FIRE);
		Phone.waitForScene(4);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("state", 0, 10000);
		Phone.sleep(500);
		// The save file must exist 500 ms after the app ends.
		assertTrue(new File(System.getProperty("user.home"), ".microemulator/suite-KIKO/KK.rs").exists());
	}

	@Test
	public void pauseMenuInPlay() throws Exception {
		Phone.toMainMenu(true);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 7, 20000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 8, 10000);
		// Skips the intro script before pausing; LEFT_SOFT opens the pause menu (state 9, scene
		// 3), and FIRE resumes play.
		Phone.hold(Phone.FIRE, 400);
		Phone.sleep(1000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("state", 9, 10000);
		assertEquals(3, Phone.num("sceneId"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 8, 10000);
		Object canvas = Phone.get("GloftKIKO", "appManager");
		// Calls showNotify on the canvas, as the platform does when the app is shown again, which
		// must put play back into the pause state.
		canvas.getClass().getMethod("showNotify", new Class[0]).invoke(canvas, new Object[0]);
		Phone.waitFor("state", 9, 10000);
		// Four DOWN presses reach the entry that opens scene 6; RIGHT_SOFT there returns to scene
		// 3, and LEFT_SOFT leaves for the main menu through states 4 and 5.
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("sceneId", 6, 10000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("sceneId", 3, 10000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("sceneId", 6, 10000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("state", 4, 10000);
		Phone.waitFor("state", 5, 10000);
	}

	@Test
	public void keySequenceUnlocksEveryMap() throws Exception {
		Phone.toMainMenu(true);
		// After Phone.unlockAll, maxMapReached is 10, and level selection then lists 11 maps,
		// 0..10.
		Phone.unlockAll();
		assertEquals(10, Phone.num("maxMapReached"));
		Phone.press(Phone.FIRE);
		Phone.waitForScene(1);
		assertEquals(11, Phone.num("visibleItemCount"));
	}
}
