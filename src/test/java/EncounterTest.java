/*
 * Drives maps 3 through 10 in the running game and checks each encounter by reading game fields
 * through the Phone helpers while the game thread keeps playing. The helpers fall into three
 * groups: setup (place, put), input (key, walk, tap and fight, which send key events to the game's
 * own canvas) and waiting (until, nextFrame, pageShown, tryAgainPage). Every wait polls shared
 * game state under a time limit, so a stuck game fails with the condition's name. Positions are
 * fixed point with 8 fraction bits, so a pixel value p is stored as p << 8. Each test first starts
 * its own map with Phone.playMap or Phone.enterMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The encounters of maps 4..10 as a player meets them: grabber, timed stretch, bosses, balance, the alt hero
 * with the companion, carrying, the arena and snow. The hero (or a piece) may be put on a spot by reflection;
 * what follows runs through the game's own code.
 */
public class EncounterTest extends Phone {
	/**
	 * Type codes that all() matches against each object's type field; FROZEN is the flags bit the
	 * dormant-walker test expects to be set until the arena wakes the walkers.
	 */
	private static final int GRABBER = 0x80006, BOSS = 0x88022, WALKER = 0x880004, GATE = 0x25, FROZEN = 1 << 29;

	/**
	 * Reads a static field of the game's GameObject class; bossWoken and the boss tests read null
	 * as no boss.
	 */
	private static Object stat(String field) throws Exception {
		return Phone.get("GameObject", field);
	}

	/**
	 * Unboxes a Boolean game field, so a null value would throw here rather than read as false.
	 */
	private static boolean flag(String field) throws Exception {
		return ((Boolean) Phone.get(field)).booleanValue();
	}

	/** The live objects of the type, in list order. */
	private static Object[] all(int type) throws Exception {
		// Only the first objectCount slots are scanned. An object whose flags carry bit 4096 is
		// skipped; the boss and gate tests expect that same bit once those objects are gone.
		Object[] objects = (Object[]) Phone.get("objects"), found = new Object[Phone.num("objectCount")];
		int n = 0;
		for (int i = 0; i < found.length; i++)
			if (get(objects[i], "type") == type && (get(objects[i], "flags") & 4096) == 0)
				found[n++] = objects[i];
		// Trims the result to the matches, so an empty array means none are live and a caller
		// indexing [0] fails with an index error.
		Object[] out = new Object[n];
		System.arraycopy(found, 0, out, 0, n);
		return out;
	}

	/** Puts an object (the hero by default) on a spot (px), still; again if a frame overwrote it. */
	private static void place(Object o, int x, int y) throws Exception {
		// Makes up to five tries about 60 ms apart, because a game frame can move the object after
		// the write. The position is read back and accepted within 2048 units (8 px). For example,
		// place(hero, 180, 160) writes x = 46080 and accepts any x from 44033 to 48127. Only x is
		// checked.
		for (int i = 0; i < 5; i++) {
			put(o, "vx", 0);
			put(o, "vy", 0);
			put(o, "x", x << 8);
			put(o, "y", y << 8);
			Thread.sleep(60);
			if (Math.abs(get(o, "x") - (x << 8)) < 2048)
				return;
		}
		throw new AssertionError("not placed");
	}

	private static void place(int x, int y) throws Exception {
		// Clears flags bit 1, which fight() reads as facing left, so the hero stands facing right
		// once placed.
		put(hero(), "flags", hero("flags") & ~1);
		place(hero(), x, y);
	}

	private static void key(boolean down, int code) throws Exception {
		// Calls keyPressed or keyReleased on the game's canvas object, so keys pass through the
		// game's own input handling.
		Object canvas = Phone.get("GloftKIKO", "appManager");
		canvas.getClass().getMethod(down ? "keyPressed" : "keyReleased", new Class[] { int.class }).invoke(canvas,
				new Object[] { new Integer(code) });
	}

	/** Holds the direction key until the condition holds (pressed again when the game dropped it). */
	private static void walk(int code, String what, Cond c) throws Exception {
		// The inputState bit that shows the key as held: 8192 for RIGHT, 4096 for any other code.
		int bit = code == Phone.RIGHT ? 8192 : 4096;
		try {
			long end = System.currentTimeMillis() + 15000;
			while (!c.ok()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out walking: " + what);
				// Presses again only when the game no longer shows the key as held and inputLock
				// is not positive, so no press is sent while input is locked.
				if ((Phone.num("inputState") & bit) == 0 && Phone.num("inputLock") <= 0)
					key(true, code);
				Thread.sleep(10);
			}
		} finally {
			// Releases the key whether the condition was met or the 15 s limit threw.
			key(false, code);
		}
	}

	/** One quick tap, then one frame. */
	private static void tap(int code) throws Exception {
		key(true, code);
		key(false, code);
		nextFrame();
	}

	private static void nextFrame() throws Exception {
		// Waits until the game's now counter changes, polling every 5 ms for at most 200 tries
		// (about one second). If the counter never moves, it returns without failing.
		long frame = ((Long) Phone.get("now")).longValue();
		for (int i = 0; i < 200 && frame == ((Long) Phone.get("now")).longValue(); i++)
			Thread.sleep(5);
	}

	/** Faces the object and punches it when near, else steps toward it, until the condition holds. */
	private static void fight(final Object o, final int reach, String what, long millis, final Cond c) throws Exception {
		// Each poll acts once and returns false, so until() keeps calling it up to the time limit.
		until(what, millis, new Cond() {
			boolean ok() throws Exception {
				if (c.ok())
					return true;
				// Horizontal gap in whole pixels; subtraction binds before the shift. Example: an
				// object at 520 px and the hero at 500 px give d = 20.
				int d = get(o, "x") - hero("x") >> 8;
				// Presses FIRE only when the object is within reach and the hero faces it, where
				// flags bit 1 set means facing left. Otherwise a tap toward the object turns or
				// steps the hero. With reach 44, d = 20 and bit 1 clear, the hero punches; with d
				// = -20 and bit 1 clear, it taps LEFT.
				if (Math.abs(d) < reach && (d < 0) == ((hero("flags") & 1) != 0))
					Phone.press(Phone.FIRE);
				else
					tap(d < 0 ? Phone.LEFT : Phone.RIGHT);
				return false;
			}
		});
	}

	/**
	 * Treats a non-null bossObject as the sign that the arena has woken the boss.
	 */
	private static Cond bossWoken() {
		return new Cond() {
			boolean ok() throws Exception {
				return stat("bossObject") != null;
			}
		};
	}

	/**
	 * Fetches a string by index from table 1, whose pages tryAgainPage expects to end with the
	 * try-again prompt.
	 */
	private static String page(int index) throws Exception {
		return (String) Phone.call("getString", new Class[] { int.class, int.class },
				new Object[] { new Integer(1), new Integer(index) });
	}

	/** The fail transition (type 1) shows the page and waits for the player. */
	private static void tryAgainPage(int page) throws Exception {
		// Waits up to 10 s for the transition to aim at the page, then requires the page drawn
		// before checking its text.
		Phone.waitFor("transitionTarget", page, 10000);
		assertEquals(1, Phone.num("transitionType"));
		pageShown();
		assertTrue(page(page).endsWith("TRY AGAIN?"));
	}

	private static void pageShown() throws Exception {
		until("page shown", 5000, new Cond() {
			boolean ok() throws Exception {
				// The page counts as shown from transition frame 6 on.
				return Phone.num("transitionFrame") >= 6;
			}
		});
	}

	private static int tile(int col, int row) throws Exception {
		return ((Number) Phone.call("getTileType", new Class[] { int.class, int.class },
				new Object[] { new Integer(col), new Integer(row) })).intValue();
	}

	/**
	 * Maps a value onto a HUD bar of 1..31 steps using integer division and clamping, so an empty
	 * value still shows one step. Examples: bar(350, 700) = 15, bar(60, 700) = 2, bar(0, 500) = 1,
	 * bar(500, 500) = 31.
	 */
	private static int bar(int value, int max) {
		return Math.max(1, Math.min(31, value * 31 / max));
	}

	@Test
	public void grabberHoldsMashingFreesAndHurtsItDrainingHurtsHero() throws Exception {
		Phone.playMap(4);
		// The first live grabber; the hold below must link to this same instance.
		final Object grabber = all(GRABBER)[0];
		// State 13 with stateStep 5 is this hold; the balance beam uses state 13 with stateStep 4.
		walk(Phone.RIGHT, "grabbed", heroIs("state", 13));
		assertEquals(5, hero("stateStep"));
		assertSame(grabber, stat("linkedObject"));
		assertEquals(2, Phone.num("bannerType"));
		assertTrue("mash meter shown", Phone.num("bannerState") >= 0);
		// toolbarItem reads 1 while the hero is held and -1 after the hold ends, as checked below.
		Phone.waitFor("toolbarItem", 1, 3000);
		// No keys: the meter drains, the hold ends and the hero pays.
		until("meter drained", 10000, new Cond() {
			boolean ok() throws Exception {
				return hero("state") != 13;
			}
		});
		// A drained meter drops the hero's health to 80 and leaves the grabber's health at 100.
		assertEquals(80, hero("health"));
		assertEquals(100, get(grabber, "health"));
		assertNull(stat("linkedObject"));
		Phone.waitFor("toolbarItem", -1, 3000);
		// Waits for the grabber's stateTimer to reach 0 and the hero to return to state 4, so the
		// second grab starts from the same resting state as the first.
		until("grabber rested", 8000, new Cond() {
			boolean ok() throws Exception {
				return get(grabber, "stateTimer") == 0 && hero("state") == 4;
			}
		});
		walk(Phone.RIGHT, "grabbed again", heroIs("state", 13));
		// Sends at most 30 FIRE presses and stops as soon as the hero leaves state 13.
		for (int i = 0; i < 30 && hero("state") == 13; i++)
			Phone.press(Phone.FIRE);
		assertTrue("mashed free", hero("state") != 13);
		// Mashing free leaves the meter at 38, halves the grabber to 50 and costs the hero no
		// further health.
		assertEquals(38, Phone.num("bannerValue"));
		assertEquals(50, get(grabber, "health"));
		assertEquals(80, hero("health"));
	}

	@Test
	public void timedStretchClockStartsAtThirtyCountsDownAndStopsAtItsEnd() throws Exception {
		Phone.playMap(4);
		// Starts left of the clock trigger so the walk crosses it.
		place(180, 160);
		walk(Phone.RIGHT, "clock started", field("bannerType", 3));
		int start = Phone.num("bannerValue");
		// bannerValue counts tenths of a second: 300 is 00:30, and accepting anything above 280
		// allows up to 2 s of play before the read.
		assertTrue("00:30 counting down from 300 tenths: " + start, start > 280 && start <= 300);
		assertEquals(4, Phone.num("powerupType"));
		Phone.sleep(1000);
		assertTrue("counts down", Phone.num("bannerValue") < start);
		// Jumps near the stretch's end instead of walking the whole way.
		place(540, 160);
		walk(Phone.RIGHT, "stretch's end", field("bannerState", -1));
		assertEquals(-1, Phone.num("powerupType"));
		int stopped = Phone.num("bannerValue");
		Phone.sleep(600);
		// An unchanged value after 600 ms means the clock stopped, and no transition has been
		// started.
		assertEquals("clock stopped", stopped, Phone.num("bannerValue"));
		assertEquals(-1, Phone.num("transitionTarget"));
	}

	@Test
	public void runningOutOfTimeShowsTimeIsUpAndTryAgain() throws Exception {
		Phone.playMap(4);
		place(180, 160);
		walk(Phone.RIGHT, "clock started", field("bannerType", 3));
		// Skips to the clock's last two seconds.
		Phone.set("AppManager", "bannerValue", new Integer(24));
		// With bannerValue at 24, the clock runs out within moments and opens try-again page 1.
		tryAgainPage(1);
		assertTrue(page(1).startsWith("TIME IS UP"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("transitionTarget", -1, 5000);
		// FIRE retries: play resumes in state 8 with the clock banner gone, and the hero back at x
		// 24 px rather than at the clock trigger.
		assertEquals(8, Phone.num("state"));
		assertEquals(-1, Phone.num("bannerState"));
		assertEquals(24, hero("x") >> 8);
	}

	@Test
	public void bossOnMap5LocksCameraStompsShakeAndHitsLowerItsBar() throws Exception {
		Phone.playMap(5);
		// Starts at 500 px, before the arena trigger, so bossObject must still be null.
		place(500, 160);
		assertNull("asleep before the arena", stat("bossObject"));
		walk(Phone.RIGHT, "arena trigger", bossWoken());
		assertTrue(flag("cameraLocked"));
		final Object boss = stat("bossObject");
		assertEquals(500, get(boss, "health"));
		final int scroll = Phone.num("targetScrollX");
		// A one-element array lets the anonymous Cond latch a shake; shakeAmount is momentary, so
		// |= keeps any sighting.
		final boolean[] shook = new boolean[1];
		// Ends after at least one shake and 50 or more damage; each poll also fails the test if
		// the target scroll has moved.
		fight(boss, 44, "stomp and hits", 30000, new Cond() {
			boolean ok() throws Exception {
				assertEquals("camera stays locked", scroll, Phone.num("targetScrollX"));
				shook[0] |= Phone.num("shakeAmount") > 0;
				return shook[0] && get(boss, "health") <= 450;
			}
		});
		final int left = get(boss, "health");
		until("bar scaled to 500", 3000, new Cond() {
			boolean ok() throws Exception {
				return Phone.num("bar3Value") == bar(get(boss, "health"), 500);
			}
		});
		assertTrue(bar(left, 500) < 31);
		assertEquals("view on the arena", -464, Phone.num("scrollX") >> 8);
	}

	@Test
	public void bossOnMap9ScaledTo700AndItsDeathCarriesOnToMap10() throws Exception {
		Phone.playMap(9);
		place(500, 160);
		walk(Phone.RIGHT, "arena trigger", bossWoken());
		final Object boss = stat("bossObject");
		assertEquals(700, get(boss, "health"));
		// Worn down to half, then its last blows.
		put(boss, "health", 350);
		Phone.waitFor("bar3Value", bar(350, 700), 3000);
		// Leaves 60 health so the fight below ends quickly.
		put(boss, "health", 60);
		fight(boss, 44, "boss falls", 30000, new Cond() {
			boolean ok() throws Exception {
				return stat("bossObject") == null;
			}
		});
		// The dead boss keeps its object but carries bit 4096, the bit all() skips.
		assertTrue((get(boss, "flags") & 4096) != 0);
		Phone.waitFor("transitionTarget", 9, 3000);
		// transitionTarget 9 with type 5; FIRE on the shown page loads map 10, which is reached in
		// state 7.
		assertEquals("level complete", 5, Phone.num("transitionType"));
		pageShown();
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 7, 20000);
		assertEquals(10, Phone.num("currentMapId"));
	}

	@Test
	public void bossFallsToThrowsAndItsDeathLeadsFromMap5To6() throws Exception {
		Phone.playMap(5);
		place(500, 160);
		walk(Phone.RIGHT, "arena trigger", bossWoken());
		final Object boss = stat("bossObject");
		((int[]) Phone.type("GameObject").getField("params").get(hero()))[14] = 50;
		// With the boss at 70 health, the loop presses FIRE until bossObject clears, within 15 s.
		put(boss, "health", 70);
		until("two throws", 15000, new Cond() {
			boolean ok() throws Exception {
				if (stat("bossObject") == null)
					return true;
				Phone.press(Phone.FIRE);
				return false;
			}
		});
		assertEquals(0, get(boss, "health"));
		assertTrue("power spent", ((int[]) Phone.type("GameObject").getField("params").get(hero()))[14] <= 30);
		Phone.waitFor("transitionTarget", 5, 3000);
		// Here transitionTarget 5 with pendingMapId 6 leads to map 6 after FIRE.
		assertEquals(6, Phone.num("pendingMapId"));
		pageShown();
		Phone.press(Phone.FIRE);
		Phone.waitFor("state", 7, 20000);
		assertEquals(6, Phone.num("currentMapId"));
	}

	@Test
	public void balanceDialAndHintKeptUprightHeldForItsTimeSucceeds() throws Exception {
		Phone.playMap(6);
		// Starts just left of the beam; the walk ends as the hero enters state 13 with stateStep
		// 4.
		place(330, 144);
		walk(Phone.RIGHT, "onto the beam", heroIs("state", 13));
		assertEquals(4, hero("stateStep"));
		assertEquals(1, Phone.num("bannerType"));
		assertTrue("dial shown", Phone.num("bannerState") >= 0);
		assertEquals("balance hint", 2, Phone.num("hintText"));
		// Hint index 2 in string table 3 is checked only for containing "4 AND 6".
		assertTrue(((String) Phone.call("getString", new Class[] { int.class, int.class },
				new Object[] { new Integer(3), new Integer(2) })).indexOf("4 AND 6") >= 0);
		until("held for its time", 20000, new Cond() {
			boolean ok() throws Exception {
				if (hero("state") != 13)
					return true;
				// Predicts the tilt as the dial value plus bannerPower / 64, and taps against it
				// outside a dead zone of ±6. For example, value 4 with power 256 gives 8, so LEFT
				// is tapped; value 2 with power -64 gives 1, so no key is sent.
				int lean = Phone.num("bannerValue") + (Phone.num("bannerPower") >> 6);
				if (lean > 6)
					tap(Phone.LEFT);
				else if (lean < -6)
					tap(Phone.RIGHT);
				// Always waits one more frame, so a tap (which already waited one) is followed by
				// a second frame before the next reading.
				nextFrame();
				return false;
			}
		});
		// Health still at 100 means no round was failed.
		assertEquals("kept upright", 100, hero("health"));
		assertEquals(4, hero("state"));
		assertEquals(-1, Phone.num("bannerState"));
		assertEquals(-1, Phone.num("hintText"));
		final int x = hero("x");
		// Walking 16 px (4096 units) past where the beam let go shows that control has returned.
		walk(Phone.RIGHT, "play resumes", new Cond() {
			boolean ok() throws Exception {
				return hero("x") > x + 4096;
			}
		});
	}

	@Test
	public void balancePinnedAtEitherSideFailsARoundAndAtLowHealthTheLevel() throws Exception {
		Phone.playMap(6);
		place(330, 144);
		walk(Phone.RIGHT, "onto the beam", heroIs("state", 13));
		// Keeps the last dial value beyond ±20, so its sign tells which side the beam was pinned
		// on.
		final int[] seen = new int[1];
		// A single LEFT tap; after it, no keys are sent while the dial is watched.
		tap(Phone.LEFT);
		until("pinned left", 10000, new Cond() {
			boolean ok() throws Exception {
				int v = Phone.num("bannerValue");
				if (Math.abs(v) > 20)
					seen[0] = v;
				// Each pinned round takes 25 health: 100 to 75 here, then 75 to 50 next.
				return hero("health") == 75;
			}
		});
		assertTrue("left side", seen[0] < 0);
		// After a failed round, the hero stays in state 13 for another round.
		assertEquals("a new round", 13, hero("state"));
		until("pinned right", 10000, new Cond() {
			boolean ok() throws Exception {
				int v = Phone.num("bannerValue");
				if (Math.abs(v) > 20)
					seen[0] = v;
				return hero("health") == 50;
			}
		});
		assertTrue("right side", seen[0] > 0);
		// At 25 health the next pin ends the level: state 15, banner and hint cleared, and
		// try-again page 0.
		put(hero(), "health", 25);
		until("last pin", 10000, heroIs("state", 15));
		assertEquals(-1, Phone.num("bannerState"));
		assertEquals(-1, Phone.num("hintText"));
		tryAgainPage(0);
	}

	@Test
	public void altHeroWithCompanionTwoBarsFollowsIsHurtAndThePitKills() throws Exception {
		Phone.playMap(3);
		// On map 3 the player object is altHeroObject.
		assertSame(stat("altHeroObject"), hero());
		final Object friend = stat("companionObject");
		assertNotNull(friend);
		// The HUD's first frame of play sets the bar; the next frame has it on the screen.
		Phone.waitFor("bar2Value", 31, 3000);
		nextFrame();
		// Pixels at x 30 and x 90 on row 201 must be pure red once masked to RGB, one frame after
		// bar2Value reaches 31.
		assertEquals(0xFF0000, Phone.screen().getRGB(30, 201) & 0xFFFFFF);
		assertEquals(0xFF0000, Phone.screen().getRGB(90, 201) & 0xFFFFFF);
		final int start = get(friend, "x");
		walk(Phone.RIGHT, "a walk", new Cond() {
			boolean ok() throws Exception {
				return hero("x") > 100 << 8;
			}
		});
		until("companion follows", 5000, new Cond() {
			boolean ok() throws Exception {
				// Following means the companion has moved more than 40 px from its start and
				// trails the hero by less than 40 px.
				return get(friend, "x") > start + (40 << 8) && hero("x") - get(friend, "x") < 40 << 8;
			}
		});
		Object walker = all(WALKER)[0];
		// Puts the first walker onto the companion so the companion is hurt without the hero's
		// help.
		place(walker, get(friend, "x") >> 8, get(friend, "y") >> 8);
		until("companion hurt, its bar lower", 5000, new Cond() {
			boolean ok() throws Exception {
				int h = get(friend, "health");
				// bar2Value must match the companion's health on a 100 scale.
				return h < 100 && Phone.num("bar2Value") == bar(h, 100);
			}
		});
		// Placing the hero at 336, 168 drops it into the pit, giving state 15 and try-again page
		// 0.
		place(336, 168);
		until("pit kills", 5000, heroIs("state", 15));
		tryAgainPage(0);
	}

	@Test
	public void companionLostShowsItsPageAndTryAgainBringsItBack() throws Exception {
		Phone.playMap(8);
		final Object friend = stat("companionObject");
		place(300, 160);
		// With 20 health and a spot at 328 px, the companion is expected to die there: page 2
		// mentions FRIEND and its health reads 0.
		put(friend, "health", 20);
		place(friend, 328, 160);
		tryAgainPage(2);
		assertTrue(page(2).indexOf("FRIEND") >= 0);
		assertEquals(0, get(friend, "health"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("transitionTarget", -1, 5000);
		// Reads companionObject afresh after the retry, so the check covers whatever object the
		// game left in that slot: full 100 health and state 4.
		assertEquals(100, get(stat("companionObject"), "health"));
		assertEquals(4, get(stat("companionObject"), "state"));
	}

	@Test
	public void carryingOnSnowyMap8PicksUpTheCompanionAndSetsItDown() throws Exception {
		Phone.playMap(8);
		assertEquals(2, Phone.num("mapType"));
		assertTrue("snowing", flag("snowing"));
		// Records the first flake's y; a change within 3 s shows the snow moving.
		final int flake = ((int[]) Phone.get("snowY"))[0];
		until("flakes fall", 3000, new Cond() {
			boolean ok() throws Exception {
				return ((int[]) Phone.get("snowY"))[0] != flake;
			}
		});
		final Object friend = stat("companionObject");
		// powerupType 1 marks the carry; the companion then sits in state 6, within 8 px of the
		// hero horizontally and more than 20 px above it.
		walk(Phone.RIGHT, "carry trigger", field("powerupType", 1));
		until("on the hero's head", 3000, new Cond() {
			boolean ok() throws Exception {
				return get(friend, "state") == 6 && Math.abs(get(friend, "x") - hero("x")) < 2048
						&& get(friend, "y") < hero("y") - (20 << 8);
			}
		});
		place(380, 160);
		// powerupType back at -1 sets the companion down in state 4; it must then stand at y 160
		// px and fall more than 8 px behind.
		walk(Phone.RIGHT, "set-down trigger", field("powerupType", -1));
		assertEquals(4, get(friend, "state"));
		until("walks again", 3000, new Cond() {
			boolean ok() throws Exception {
				return get(friend, "y") == 160 << 8 && hero("x") - get(friend, "x") > 8 << 8;
			}
		});
	}

	@Test
	public void arenaCountsDownRequiredWalkersThenItsSceneRemovesTheGate() throws Exception {
		Phone.playMap(7);
		Object gate = all(GATE)[0];
		// Tiles in column 30, rows 7 and 9, read type 1 while the gate stands; after the scene,
		// rows 7..9 must read 0.
		until("gate shut", 3000, new Cond() {
			boolean ok() throws Exception {
				return tile(30, 7) == 1 && tile(30, 9) == 1;
			}
		});
		place(196, 160);
		// pendingScene 2 shows the arena trigger ran, and requiredCount must then be 3.
		walk(Phone.RIGHT, "arena trigger", field("pendingScene", 2));
		assertEquals(3, ((Integer) stat("requiredCount")).intValue());
		// Each pass fights the first live walker until one fewer remains, then checks the count
		// dropped by one; the scene must not start before the count reaches 0.
		for (int left = 3; left > 0; left--) {
			final int n = left;
			assertFalse("no scene yet", flag("scriptActive"));
			fight(all(WALKER)[0], 30, "walker falls", 20000, new Cond() {
				boolean ok() throws Exception {
					return all(WALKER).length < n;
				}
			});
			assertEquals(left - 1, ((Integer) stat("requiredCount")).intValue());
		}
		// Scene 2 must start within 5 s of the last kill and finish within 10 s, having removed
		// the gate object.
		Phone.waitFor("AppManager", "scriptActive", Boolean.TRUE, 5000);
		assertEquals(2, Phone.num("scriptIndex"));
		Phone.waitFor("AppManager", "scriptActive", Boolean.FALSE, 10000);
		assertTrue("gate removed", (get(gate, "flags") & 4096) != 0);
		assertNull(stat("removableObject"));
		for (int row = 7; row <= 9; row++)
			assertEquals("way open", 0, tile(30, row));
	}

	@Test
	public void requiredWalkersSleepUncountedUntilTheirEventWakesThem() throws Exception {
		Phone.playMap(7);
		Object[] walkers = all(WALKER);
		assertEquals(3, walkers.length);
		for (int i = 0; i < 3; i++)
			assertTrue("dormant", (get(walkers[i], "flags") & FROZEN) != 0);
		place(282, 160);
		// A punch at 282 px hurts neither the hero nor the frozen walker, and nothing is counted
		// yet.
		Phone.press(Phone.FIRE);
		Phone.sleep(500);
		assertEquals("no touch, no hit", 100, hero("health"));
		assertEquals(20, get(walkers[0], "health"));
		assertEquals(0, ((Integer) stat("requiredCount")).intValue());
		place(196, 160);
		walk(Phone.RIGHT, "arena trigger", field("pendingScene", 2));
		assertEquals(3, ((Integer) stat("requiredCount")).intValue());
		for (int i = 0; i < 3; i++)
			assertEquals("woken and required", 32768, get(walkers[i], "flags") & (FROZEN | 32768));
	}

	@Test
	public void snowOnMap10StopsForTheIntroAndStartsAgain() throws Exception {
		// Entered with enterMap; the test expects snowing to turn false during the map's intro and
		// back on after it.
		Phone.enterMap(10);
		until("snow stops", 5000, new Cond() {
			boolean ok() throws Exception {
				return !flag("snowing");
			}
		});
		// Takes a copy of the flake heights, so a first flake unchanged after 400 ms means the
		// flakes hold still.
		int[] still = ((int[]) Phone.get("snowY")).clone();
		Phone.sleep(400);
		assertEquals("flakes hold still", still[0], ((int[]) Phone.get("snowY"))[0]);
		until("snow again", 10000, new Cond() {
			boolean ok() throws Exception {
				return flag("snowing");
			}
		});
		final int flake = ((int[]) Phone.get("snowY"))[0];
		until("flakes fall", 3000, new Cond() {
			boolean ok() throws Exception {
				return ((int[]) Phone.get("snowY"))[0] != flake;
			}
		});
	}
}
