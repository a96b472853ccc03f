/*
 * Drives the game the way a player would. Each test starts a fresh launch through Phone, sends key
 * edges to the game's canvas, and polls AppManager statics and GameObject fields by reflection
 * until the expected state shows up or a timeout fails the test. Positions and speeds are fixed
 * point, with 256 units to a pixel, so the helpers take pixels and shift by 8. Objects whose flags
 * carry 4096 count as gone. Only one test relaunches with the store kept, which is how it checks
 * saved progress across a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Play as a player meets it: the hero's moves, enemies, world pieces, scripts and level flow on maps 0..3
 * and 10. The hero may be put on a spot by reflection; what follows runs through the game's own code.
 */
public class PlayTest extends Phone {
	/**
	 * Compared with a GameObject's type field in find. EFFECT is what a defeated enemy leaves
	 * behind, and THROWN is the hero's projectile.
	 */
	private static final int WALKER = 0x880004, FLYER = 0x80005, PICKUP = 0x800019, WALL = 0x20000B,
			CHECKPOINT = 0x200007, PLATFORM = 0x20000A, EFFECT = 0x1A, THROWN = 0xD;

	/**
	 * The hero's power is element 14 of params. The tests expect 20 at the start of map 0, 10 less
	 * per throw, 45 after the power pickup and 50 after key 7.
	 */
	private static int power() throws Exception {
		return ((int[]) Phone.type("GameObject").getField("params").get(hero()))[14];
	}

	/**
	 * getField returns the game's own array, so this write changes the live hero, not a copy.
	 */
	private static void setPower(int value) throws Exception {
		((int[]) Phone.type("GameObject").getField("params").get(hero()))[14] = value;
	}

	/** A private field of GameObject (the hurt blink counter). */
	private static int hidden(Object o, String field) throws Exception {
		// The field is private, so getDeclaredField with setAccessible is needed where getField
		// would fail.
		Field f = Phone.type("GameObject").getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(o);
	}

	/** Puts the hero on a spot (px), still, facing right; again if a frame overwrote it. */
	private static void place(final int x, final int y) throws Exception {
		// Up to five tries. Each try zeroes the speed, clears flag bit 0 so the hero faces right,
		// and writes x and y in fixed point. For example, place(368, 160) writes x = 94208. The 60
		// ms sleep lets a frame run, and a result within 2048 units (8 px) counts as placed, since
		// the game may nudge him after landing.
		for (int i = 0; i < 5; i++) {
			Object h = hero();
			put(h, "vx", 0);
			put(h, "vy", 0);
			put(h, "flags", get(h, "flags") & ~1);
			put(h, "x", x << 8);
			put(h, "y", y << 8);
			Thread.sleep(60);
			if (Math.abs(hero("x") - (x << 8)) < 2048)
				return;
		}
		throw new AssertionError("hero not placed");
	}

	/**
	 * Sends a single press or release, unlike Phone.press. This lets a test keep a key down while
	 * it polls a condition. It waits only for inputLock to reach zero, not for any frames.
	 */
	private static void key(boolean down, int code) throws Exception {
		until("input lock", 5000, new Cond() {
			boolean ok() throws Exception {
				return Phone.num("inputLock") <= 0;
			}
		});
		Object canvas = Phone.get("GloftKIKO", "appManager");
		canvas.getClass().getMethod(down ? "keyPressed" : "keyReleased", new Class[] { int.class }).invoke(canvas,
				new Object[] { new Integer(code) });
	}

	/** The n-th live object of the type, or null. */
	private static Object find(int type, int n) throws Exception {
		// Only the first objectCount entries are live. Because of short-circuiting, n is counted
		// down only on matching, live objects, so find(t, 1) returns the second match or null.
		Object[] objects = (Object[]) Phone.get("objects");
		for (int i = 0; i < Phone.num("objectCount"); i++)
			if (get(objects[i], "type") == type && (get(objects[i], "flags") & 4096) == 0 && n-- == 0)
				return objects[i];
		return null;
	}

	/**
	 * Calls AppManager.getTileType through reflection. The tests read 1 as a solid cell and 0 as
	 * an open one.
	 */
	private static int tile(int col, int row) throws Exception {
		return ((Number) Phone.call("getTileType", new Class[] { int.class, int.class },
				new Object[] { new Integer(col), new Integer(row) })).intValue();
	}

	/** Holds right until the hero passes the spot (px) or play stops. */
	private static void walkRight(final int x) throws Exception {
		// The wait also ends when play stops (state leaves 8) or a page opens (transitionTarget
		// becomes 0 or more). So walking into an exit or trigger ends the walk without a timeout.
		key(true, Phone.RIGHT);
		until("hero walks to " + x, 15000, new Cond() {
			boolean ok() throws Exception {
				return Phone.num("state") != 8 || Phone.num("transitionTarget") >= 0 || hero("x") >= x << 8;
			}
		});
		key(false, Phone.RIGHT);
	}

	/** Walks right into something solid: the hero stops with his right edge on it. */
	private static void pushInto(int x) throws Exception {
		// Waits for x to equal the spot exactly, then checks it again 300 ms later. A hero merely
		// passing through the spot would fail that second check.
		key(true, Phone.RIGHT);
		until("stopped at " + x, 8000, heroIs("x", x << 8));
		Phone.sleep(300);
		assertEquals("still blocked", x << 8, hero("x"));
		key(false, Phone.RIGHT);
	}

	/** Presses fire until the object is gone (a few tries, as a player does). */
	private static void hitUntilGone(final Object o, int dx) throws Exception {
		// Up to 12 tries. Each try puts the hero dx px left of the object on the ground at y 160
		// and presses fire. For example, an object at x 300 px puts the hero at 286 px when dx is
		// 14.
		for (int i = 0; i < 12 && (get(o, "flags") & 4096) == 0; i++) {
			place((get(o, "x") >> 8) - dx, 160);
			Phone.press(Phone.FIRE);
		}
		assertTrue("hit and gone", (get(o, "flags") & 4096) != 0);
	}

	/**
	 * Holds fire for 200 ms at a time, for at most 20 tries, while the intro script runs, then
	 * requires it to have stopped.
	 */
	private static void skipIntro() throws Exception {
		for (int i = 0; i < 20 && ((Boolean) Phone.get("scriptActive")).booleanValue(); i++)
			Phone.hold(Phone.FIRE, 200);
		Phone.waitFor("AppManager", "scriptActive", Boolean.FALSE, 10000);
	}

	private static Cond effectShown() {
		return new Cond() {
			boolean ok() throws Exception {
				return find(EFFECT, 0) != null;
			}
		};
	}

	// ---- the hero ----

	@Test
	public void heroWalksRunsWithLeadingCameraAndJumps() throws Exception {
		// Map 2 gives flat ground at y 160 px to the right of the spawn.
		Phone.playMap(2);
		key(true, Phone.RIGHT);
		until("walks", 5000, new Cond() {
			boolean ok() throws Exception {
				return hero("x") > 40 << 8 && hero("animation") == 1;
			}
		});
		key(false, Phone.RIGHT);
		until("stops", 3000, heroIs("vx", 0));
		// A tap followed by a held RIGHT is what the test expects to start a run (animation 17).
		Phone.press(Phone.RIGHT);
		key(true, Phone.RIGHT);
		until("runs with the camera ahead", 8000, new Cond() {
			boolean ok() throws Exception {
				// && binds tighter than ||. The run counts once the hero shows within 52 px of the
				// screen's left edge, meaning the camera has moved ahead of him. Passing 190 px is
				// accepted as a fallback. The sum hero x plus scrollX is the hero's x on screen.
				return hero("animation") == 17 && hero("x") + Phone.num("scrollX") < 52 << 8 || hero("x") > 190 << 8;
			}
		});
		key(false, Phone.RIGHT);
		assertEquals("run animation", 17, hero("animation"));
		// params[18] counts run frames, and more than 4 shows the run lasted.
		assertTrue("run frames counted", ((int[]) Phone.type("GameObject").getField("params").get(hero()))[18] > 4);
		until("stands", 3000, heroIs("state", 4));
		// UP jumps: state 1 means airborne, and landing returns state 4 at exactly y 160 px.
		Phone.press(Phone.UP);
		until("in the air", 3000, new Cond() {
			boolean ok() throws Exception {
				return hero("state") == 1 && hero("y") < 150 << 8;
			}
		});
		until("lands", 5000, new Cond() {
			boolean ok() throws Exception {
				return hero("state") == 4 && hero("y") == 160 << 8;
			}
		});
	}

	@Test
	public void heroLooksDownAndUp() throws Exception {
		Phone.playMap(2);
		// A spot on a ledge where the camera rests at scrollY 0, so its moves while looking down
		// or up are measurable.
		place(560, 112);
		until("camera on the ledge", 5000, field("scrollY", 0));
		key(true, Phone.DOWN);
		until("crouches and looks down", 5000, new Cond() {
			boolean ok() throws Exception {
				// Flag 2048 marks crouching. The camera must move more than 12 px (3072 units)
				// downward, which shows as a negative scrollY.
				return (hero("flags") & 2048) != 0 && hero("animation") == 5 && Phone.num("scrollY") < -12 << 8;
			}
		});
		key(false, Phone.DOWN);
		until("camera back", 5000, field("scrollY", 0));
		key(true, Phone.UP);
		until("looks up after the hop", 5000, new Cond() {
			boolean ok() throws Exception {
				// Flag 1024 marks looking up, which the test expects after a small hop, once he
				// stands again (state 4).
				return (hero("flags") & 1024) != 0 && hero("state") == 4;
			}
		});
		key(false, Phone.UP);
	}

	@Test
	public void map1ScreenCameraClimbingAndNoAttack() throws Exception {
		Phone.playMap(1);
		// standardLevel false is the map 1 mode, where fire neither throws nor uses power.
		assertFalse(((Boolean) Phone.get("GameObject", "standardLevel")).booleanValue());
		Phone.press(Phone.FIRE);
		Phone.sleep(300);
		assertEquals("no throw on map 1", 20, power());
		assertNull(find(THROWN, 0));
		// Map 1 scrolls by whole screens 176 px wide. Spot (264, 320) lies on the second screen
		// across and the second screen down, so both scroll values are -176 px.
		place(264, 320);
		until("second screen, lower half", 3000, new Cond() {
			boolean ok() throws Exception {
				return Phone.num("scrollX") == -176 << 8 && Phone.num("scrollY") == -176 << 8;
			}
		});
		key(true, Phone.UP);
		// State 9 is climbing. Climbing past the screen's top flips the camera a whole screen up
		// before the hero stands at y 160.
		until("climbs", 3000, heroIs("state", 9));
		until("the camera flips a whole screen up", 15000, field("scrollY", 0));
		until("up on the ladder top", 15000, heroIs("state", 4));
		key(false, Phone.UP);
		assertEquals(160 << 8, hero("y"));
		key(true, Phone.DOWN);
		until("climbs down", 5000, new Cond() {
			boolean ok() throws Exception {
				return hero("state") == 9 && hero("y") > 170 << 8;
			}
		});
		key(false, Phone.DOWN);
	}

	@Test
	public void throwLowersPowerThenPunchBreaksTheWall() throws Exception {
		Phone.playMap(0);
		// The wall is looked up first, because it leaves find's list once broken.
		final Object wall = find(WALL, 0);
		place(276, 160);
		// A power of 20 shows as a bar value of 12, and 10 shows as 6.
		until("power bar at 20", 3000, field("bar2Value", 12));
		// Cell (18, 9) belongs to the wall and is solid until the wall breaks.
		assertEquals(1, tile(18, 9));
		Phone.press(Phone.FIRE);
		until("thrown hits the wall", 3000, new Cond() {
			boolean ok() throws Exception {
				return get(wall, "health") == 2 && Phone.num("bar2Value") == 6;
			}
		});
		assertEquals(10, power());
		// Animation 7 is the throw. A press made during it might not start the next attack.
		until("ready again", 3000, new Cond() {
			boolean ok() throws Exception {
				return hero("animation") != 7;
			}
		});
		Phone.press(Phone.FIRE);
		until("second throw", 3000, new Cond() {
			boolean ok() throws Exception {
				return get(wall, "health") == 1 && power() == 0;
			}
		});
		until("ready again", 3000, new Cond() {
			boolean ok() throws Exception {
				return hero("animation") != 7;
			}
		});
		// At power 0, fire punches instead of throwing. The third hit breaks the wall, flags it
		// gone and opens both of its cells.
		Phone.press(Phone.FIRE);
		until("punch breaks it", 3000, new Cond() {
			boolean ok() throws Exception {
				return (get(wall, "flags") & 4096) != 0 && tile(18, 8) == 0 && tile(18, 9) == 0;
			}
		});
		walkRight(312);
		assertTrue("through the opening", hero("x") >= 312 << 8);
	}

	@Test
	public void hazardHurtsOnceThenBlinksUntilTheShieldEnds() throws Exception {
		Phone.playMap(0);
		// A hazard at 368 px takes 20 health, from 100 to 80, and starts the hurt blink counter.
		place(368, 160);
		until("hurt by the hazard", 3000, heroIs("health", 80));
		assertTrue("blinking", hidden(hero(), "hurt") > 8);
		place(368, 160);
		// Records the lowest blink count seen while health is still 80. The second hit must not
		// come until the counter has run down to 2 or less.
		final int[] least = { 99 };
		until("hurt again once the blink is over", 5000, new Cond() {
			boolean ok() throws Exception {
				int hurt = hidden(hero(), "hurt"), health = hero("health");
				if (health == 80)
					least[0] = Math.min(least[0], hurt);
				return health < 80;
			}
		});
		assertEquals(60, hero("health"));
		assertTrue("shielded until the blink ran out", least[0] <= 2);
	}

	@Test
	public void fallingOffTheMapKillsAndNoGoesToTheMainMenu() throws Exception {
		Phone.playMap(2);
		Object a = find(PLATFORM, 0);
		// Chooses the pit spot away from wherever the moving platform is now: 390 px if it is left
		// of 320 px, otherwise 250 px.
		place(get(a, "x") < 320 << 8 ? 390 : 250, 150);
		until("dies in the pit", 5000, heroIs("state", 15));
		until("try again page", 5000, new Cond() {
			boolean ok() throws Exception {
				return Phone.num("transitionTarget") == 0 && Phone.num("transitionType") == 1;
			}
		});
		// RIGHT_SOFT answers NO on the try-again page and returns to the main menu (state 5, scene
		// 0).
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("state", 5, 20000);
		assertEquals(0, Phone.num("sceneId"));
	}

	// ---- enemies and world pieces ----

	@Test
	public void walkerAndFlyerPatrolHurtOnTouchAndDieWithAnEffect() throws Exception {
		Phone.playMap(0);
		final Object walker = find(WALKER, 0), flyer = find(FLYER, 0);
		// Records the walker's facing bit and the flyer's start position, so that turning and
		// movement can be detected.
		final int facing = get(walker, "flags") & 1, flyerX = get(flyer, "x"), flyerY = get(flyer, "y");
		until("walker turns at a step, flyer flies its sine path", 12000, new Cond() {
			boolean ok() throws Exception {
				// The flyer must move more than 8 px vertically and change x at all.
				return (get(walker, "flags") & 1) != facing && Math.abs(get(flyer, "y") - flyerY) > 2048
						&& get(flyer, "x") != flyerX;
			}
		});
		place(get(walker, "x") >> 8, 160);
		// Touching the walker takes 10 health.
		until("walker hurts on touch", 3000, heroIs("health", 90));
		// Power 0 makes fire punch, so the hit lands at 14 px without a throw.
		setPower(0);
		hitUntilGone(walker, 14);
		until("walker's effect", 2000, effectShown());
		// Contact can hurt again only once the blink from the walker's hit has ended.
		until("blink over", 5000, new Cond() {
			boolean ok() throws Exception {
				return hidden(hero(), "hurt") == 0;
			}
		});
		final int health = hero("health");
		until("flyer hurts on touch", 8000, new Cond() {
			boolean ok() throws Exception {
				// The flyer keeps moving, so the hero is placed under it again on every poll.
				place(get(flyer, "x") >> 8, 160);
				return hero("health") < health;
			}
		});
		hitUntilGone(flyer, 14);
		until("flyer's effect", 2000, effectShown());
	}

	@Test
	public void pickupsRaiseTheHealthAndPowerBars() throws Exception {
		Phone.playMap(0);
		// A health of 50 shows as hpValue 15, and 75 as 23. The power pickup raises power from 20
		// to 45, which shows as bar value 27.
		put(hero(), "health", 50);
		until("health bar at 50", 3000, field("hpValue", 15));
		place(264, 160);
		until("power pickup", 3000, new Cond() {
			boolean ok() throws Exception {
				return power() == 45 && Phone.num("bar2Value") == 27;
			}
		});
		place(392, 160);
		until("health pickup", 3000, new Cond() {
			boolean ok() throws Exception {
				return hero("health") == 75 && Phone.num("hpValue") == 23;
			}
		});
		// Pickups here are the spots 264 and 392 px. After both are taken, no live PICKUP remains.
		assertEquals(2, ((Number) Phone.get("GameObject", "collectedCount")).intValue());
		assertNull("both taken", find(PICKUP, 0));
	}

	@Test
	public void signShowsItsHintWhileNearAndClearsIt() throws Exception {
		Phone.playMap(0);
		key(true, Phone.RIGHT);
		until("hint panel with icon and text", 5000, new Cond() {
			boolean ok() throws Exception {
				// While the sign's hint shows, the play view is 158 px tall. hintText returns to
				// -1 once the hero walks past.
				return Phone.num("hintText") == 0 && Phone.num("hintIcon") == 0 && Phone.num("viewH") == 158;
			}
		});
		until("cleared on leaving", 5000, field("hintText", -1));
		key(false, Phone.RIGHT);
		assertTrue(hero("x") > 70 << 8);
	}

	@Test
	public void foregroundBlockIsDrawnOverTheHero() throws Exception {
		Phone.playMap(0);
		place(416, 160);
		until("camera on the hero", 5000, new Cond() {
			boolean ok() throws Exception {
				// The camera follows the hero at 58 px on screen, so scrollX settles at 58 - 416 =
				// -358 px.
				return Phone.num("scrollX") >> 8 == 58 - 416;
			}
		});
		// The block's top row at the hero's middle shows the block's colour, as beside the hero
		// (sampled over frames: a sample may catch a frame half drawn).
		int same = 0, y = 145 + (Phone.num("scrollY") >> 8);
		// Compares the hero's column (58) with column 44 beside him, on the row at y 145 in screen
		// space. Equal colours mean the block is drawn on top of the hero.
		for (int i = 0; i < 20; i++, Phone.sleep(40)) {
			java.awt.image.BufferedImage screen = Phone.screen();
			if (screen.getRGB(58, y) == screen.getRGB(44, y))
				same++;
		}
		assertTrue("drawn over the hero in " + same + " of 20 samples", same >= 15);
	}

	@Test
	public void platformCarriesTheHeroAndTheLiftLeadsToAnExitWithoutPage() throws Exception {
		Phone.playMap(2);
		final Object a = find(PLATFORM, 0), b = find(PLATFORM, 1);
		// 12 px above platform a, so he drops onto it. State 16 with attachedObject being that
		// same object means he is riding it.
		place(get(a, "x") >> 8, (get(a, "y") >> 8) - 12);
		until("rides", 3000, new Cond() {
			boolean ok() throws Exception {
				return hero("state") == 16 && Phone.type("GameObject").getField("attachedObject").get(hero()) == a;
			}
		});
		final int x = hero("x");
		until("carried", 10000, new Cond() {
			boolean ok() throws Exception {
				return hero("state") == 16 && Math.abs(hero("x") - x) > 16 << 8;
			}
		});
		// Platform b is the lift. It carries the hero up to the ledge at y 112 px.
		place(get(b, "x") >> 8, (get(b, "y") >> 8) - 12);
		until("lifted to the ledge", 15000, new Cond() {
			boolean ok() throws Exception {
				return hero("state") == 16 && hero("y") == 112 << 8;
			}
		});
		key(true, Phone.RIGHT);
		until("exit reached: loading without a page", 15000, new Cond() {
			boolean ok() throws Exception {
				// Checked on every poll, so any page opening before loading (state 6) starts fails
				// the test.
				assertEquals(-1, Phone.num("transitionTarget"));
				return Phone.num("state") == 6;
			}
		});
		key(false, Phone.RIGHT);
		Phone.waitFor("state", 7, 20000);
		// This exit leads on to map 3.
		assertEquals(3, Phone.num("pendingMapId"));
	}

	@Test
	public void triggerShowsTextPageThenPlayResumes() throws Exception {
		Phone.playMap(0);
		// Starts just before the trigger, so the short walk crosses it. Page type 2 with text 2
		// stops play until fire closes it.
		place(430, 160);
		walkRight(470);
		until("page 203 with text 2", 3000, new Cond() {
			boolean ok() throws Exception {
				return Phone.num("transitionType") == 2 && Phone.num("transitionTarget") == 2;
			}
		});
		Phone.press(Phone.FIRE);
		until("page closed", 3000, field("transitionTarget", -1));
		final int x = hero("x");
		key(true, Phone.RIGHT);
		until("play resumes", 3000, new Cond() {
			boolean ok() throws Exception {
				return hero("x") > x + 2048;
			}
		});
		key(false, Phone.RIGHT);
	}

	// ---- scripts and level flow ----

	@Test
	public void levelIntroPansShowsTheRewardBannerPausesAndSkips() throws Exception {
		Phone.enterMap(0);
		// enterMap returns while the intro script is still running.
		assertTrue(((Boolean) Phone.get("scriptActive")).booleanValue());
		until("reward banner: icon 0, text 1, timed", 5000, new Cond() {
			boolean ok() throws Exception {
				return Phone.num("rewardText") == 1 && Phone.num("rewardIcon") == 0 && Phone.num("rewardTimer") > 0;
			}
		});
		until("camera pans to the exit", 5000, new Cond() {
			boolean ok() throws Exception {
				// The intro pan moves the camera more than 100 px toward the exit.
				return Phone.num("smoothX") < -100 << 8;
			}
		});
		// LEFT_SOFT opens the pause menu (state 9). An unchanged smoothX over 400 ms shows the
		// script is frozen, and FIRE resumes it in state 8.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("state", 9, 3000);
		int x = Phone.num("smoothX");
		Phone.sleep(400);
		assertEquals("script paused", x, Phone.num("smoothX"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 8, 3000);
		assertTrue("script resumes", ((Boolean) Phone.get("scriptActive")).booleanValue());
		skipIntro();
		until("camera back on the hero", 3000, field("scrollX", 0));
	}

	@Test
	public void levelCompletePageLoadingNextTitleAndProgressSaved() throws Exception {
		// Without unlocking, FIRE on the main menu starts map 0.
		Phone.toMainMenu(true);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 7, 20000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 8, 10000);
		skipIntro();
		// Near map 0's exit, so the walk to 620 px finishes the level. maxMapReached then reads 1.
		place(600, 160);
		walkRight(620);
		until("level complete page", 3000, new Cond() {
			boolean ok() throws Exception {
				return Phone.num("transitionType") == 5 && Phone.num("transitionTarget") == 0;
			}
		});
		assertEquals(1, Phone.num("maxMapReached"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 6, 3000);
		Phone.waitFor("state", 7, 20000);
		assertEquals(1, Phone.num("pendingMapId"));
		assertEquals(1, Phone.num("savedMapId"));
		// Relaunches with the store kept, so the next checks read progress saved in RMS.
		Phone.launch(true, false);
		Phone.waitFor("sceneId", 5, 20000);
		Phone.waitFor("state", 5, 5000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("state", 4, 10000);
		Phone.waitFor("state", 5, 10000);
		// Bit 131072 of item 1 hides CONTINUE. Clear means it is shown.
		assertEquals("CONTINUE shown", 0, ((int[]) Phone.get("currentSceneItems"))[1] & 131072);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("menuIndex", 2, 3000);
		Phone.waitFor("scrollFrames", 0, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitForScene(1);
		// Level select lists only the maps reached so far.
		assertEquals("maps 0 and 1 listed", 2, Phone.num("visibleItemCount"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScene(0);
		// Index 1 is the CONTINUE entry, and it loads the saved map 1.
		Phone.press(Phone.LEFT);
		Phone.waitFor("menuIndex", 1, 3000);
		Phone.waitFor("scrollFrames", 0, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 7, 20000);
		assertEquals("CONTINUE loads map 1", 1, Phone.num("pendingMapId"));
	}

	@Test
	public void keySevenRefillsAndKeyNineSkipsMap4WithoutPage() throws Exception {
		Phone.playMap(4);
		// Drained first, so the refill to 100 health and 50 power is visible.
		put(hero(), "health", 30);
		setPower(0);
		Phone.press(Canvas.KEY_NUM7);
		until("refilled", 3000, new Cond() {
			boolean ok() throws Exception {
				return hero("health") == 100 && power() == 50;
			}
		});
		// Key 9 skips the map straight to loading (state 6) with no page. From map 4 it goes to
		// map 5.
		Phone.press(Canvas.KEY_NUM9);
		until("loading without a page", 3000, new Cond() {
			boolean ok() throws Exception {
				assertEquals(-1, Phone.num("transitionTarget"));
				return Phone.num("state") == 6;
			}
		});
		Phone.waitFor("state", 7, 20000);
		assertEquals(5, Phone.num("pendingMapId"));
	}

	@Test
	public void map10IntroStopsTheSnowAndItsExitFinishesTheGame() throws Exception {
		Phone.enterMap(10);
		// The map 10 intro turns the snow off, and play turns it back on.
		Phone.waitFor("AppManager", "snowing", Boolean.FALSE, 3000);
		skipIntro();
		assertTrue("snow again", ((Boolean) Phone.get("snowing")).booleanValue());
		place(600, 160);
		walkRight(620);
		until("game finished page", 3000, new Cond() {
			boolean ok() throws Exception {
				return Phone.num("transitionType") == 3 && Phone.num("transitionTarget") == 18;
			}
		});
		// A savedMapId of -2 marks the game as finished, and CONTINUE is then hidden on the menu.
		assertEquals(-2, Phone.num("savedMapId"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 5, 20000);
		assertTrue("CONTINUE hidden", (((int[]) Phone.get("currentSceneItems"))[1] & 131072) != 0);
	}

	// ---- the rules these rest on ----

	@Test
	public void collisionStepsAndWallsBlockForegroundPlatformCellsAreOneWay() throws Exception {
		Phone.playMap(0);
		// From the spawn, a step stops the hero at 90 px. The unbroken wall stops him at 282 px.
		pushInto(90);
		place(276, 160);
		pushInto(282);
		byte[] tiles = (byte[]) Phone.get("tileData");
		// tileData is row-major, so index row * mapWidth + col. Bit 1 of cells 25 and 26 on row 9
		// marks them as front cells.
		int row = 9 * Phone.num("mapWidth");
		assertTrue("the foreground block's cells are front cells", (tiles[row + 25] & tiles[row + 26] & 1) != 0);
		place(416, 160);
		until("stands under them", 3000, heroIs("state", 4));
		Phone.press(Phone.UP);
		// Jumping from under the block passes up through it and lands on top at y 144 px, 16 px
		// above the ground.
		until("jumps up through and lands on top", 5000, new Cond() {
			boolean ok() throws Exception {
				return hero("state") == 4 && hero("y") == 144 << 8;
			}
		});
	}

	@Test
	public void deathWithoutCheckpointRestartsAtTheSpawnWithTheIntro() throws Exception {
		Phone.playMap(0);
		// Health 20 leaves exactly one hazard hit, and that hit reaches 0 health and plays the
		// death animation 9.
		put(hero(), "health", 20);
		place(368, 160);
		until("dying", 3000, new Cond() {
			boolean ok() throws Exception {
				return hero("state") == 15 && hero("animation") == 9 && hero("health") == 0;
			}
		});
		until("try again page", 5000, new Cond() {
			boolean ok() throws Exception {
				// levelEnd 2 accompanies the try-again page after a death.
				return Phone.num("transitionTarget") == 0 && Phone.num("transitionType") == 1 && Phone.num("levelEnd") == 2;
			}
		});
		Phone.press(Phone.FIRE);
		until("restarted", 3000, field("transitionTarget", -1));
		// With no checkpoint taken, the restart uses the spawn at 24 px with full health and
		// replays the intro.
		assertEquals(24 << 8, hero("x"));
		assertEquals(100, hero("health"));
		assertTrue("intro again", ((Boolean) Phone.get("scriptActive")).booleanValue());
	}

	@Test
	public void deathRestartsFromTheCheckpointKeepingItsStateAndRestartClearsIt() throws Exception {
		Phone.playMap(0);
		setPower(0);
		final Object wall = find(WALL, 0);
		// The wall is punched away and the second pickup taken before the checkpoint, so the
		// restart can show that both stay.
		hitUntilGone(wall, 14);
		place(262, 160);
		until("power pickup taken", 3000, new Cond() {
			boolean ok() throws Exception {
				return find(PICKUP, 1) == null;
			}
		});
		place(320, 160);
		// Touching the checkpoint moves spawnX to 328 px.
		until("checkpoint taken", 3000, field("spawnX", 328 << 8));
		put(hero(), "health", 20);
		place(368, 160);
		until("try again page", 8000, field("transitionTarget", 0));
		Phone.press(Phone.FIRE);
		until("back at the checkpoint", 3000, new Cond() {
			boolean ok() throws Exception {
				return Phone.num("transitionTarget") == -1 && hero("x") == 328 << 8;
			}
		});
		assertFalse("no intro", ((Boolean) Phone.get("scriptActive")).booleanValue());
		assertNull("wall stays broken", find(WALL, 0));
		assertEquals(0, tile(18, 9));
		assertNull("pickup stays taken", find(PICKUP, 1));
		assertEquals("checkpoint kept", 1, get(find(CHECKPOINT, 0), "state"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("state", 9, 3000);
		// The pause menu is expected at indexes 2, 3 and 4 in turn. Its entry 4 restarts the map.
		for (int i = 2; i <= 4; i++) {
			Phone.press(Phone.DOWN);
			Phone.waitFor("menuIndex", i, 3000);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 8, 3000);
		skipIntro();
		// Restarting the map resets all of it: spawn, wall, pickup, and checkpoint state 0.
		assertEquals(24 << 8, hero("x"));
		assertNotNull("wall back", find(WALL, 0));
		until("its cells solid again", 3000, new Cond() {
			boolean ok() throws Exception {
				return tile(18, 8) == 1 && tile(18, 9) == 1;
			}
		});
		assertNotNull("pickup back", find(PICKUP, 1));
		assertEquals(0, get(find(CHECKPOINT, 0), "state"));
	}
}
