import javax.microedition.lcdui.Graphics;

/**
 * The game's objects: players, enemies, world pieces and script actors. Positions are in 1/256 px,
 * x, y the hot spot at the feet (bottom centre); each kind has its own box (w x h px).
 *
 * Params of level objects (map line `obj KIND X Y P0 P1 ...`); P0 is the id (0 none, 100..199 for
 * objects addressed by events); a missing param reads 0, and 0 means the default in brackets.
 *  hero, althero  P0 1 = faces left (AppManager reads it)
 *  companion   P0 id; put its record after the player's (AppManager places it 16 px beside the spawn)
 *  walker      P0 id, P1 health (20), P2 mode, P3 speed px/frame (2)
 *  flyer       P0 id, P1 health (20), P2 mode, P3 sine height px (16), P4 patrol half width px (48)
 *  grabber     P0 id, P1 health (100), P2 mode
 *  boss        P0 id, P1 health (700), P2 mode, P3 event, P4 value (fired once at its death)
 *              (mode: 0 awake, 1 dormant until onEvent(1), 2 dormant and required once woken)
 *  checkpoint  P0 id, P1 event replayed (value 1) on a reload from it (0 none)
 *  trigger     P0 id, P1 width, P2 height px, P3 event, P4 value, P5 event, P6 value (player's first touch)
 *  sign        P0 id, P1 text (map text index), P2 icon (slot 27 frame, -1 none)
 *  platform    P0 id, P1 dx, P2 dy px (its far end from its spot), P3 speed px/frame (1)
 *  wall        P0 id, P1 hits (3); makes its cells ('.' in the map, 1x2 tiles) solid until broken
 *  foreground  P0 id, P1 width, P2 height in tiles (block bottom-centred on X, Y)
 *  gate        P0 id, P1 1 = starts open, P2 1 = is the removableObject (232); cells 1x3 tiles, '.' in the map
 *  pickup      P0 id, P1 0 health +25, 1 power +25
 *  prop, title, effect, thrown  P0 id
 * Walls and gates edit tiles with setTileBits (16 edits between restarts): a wall 2 + 2, a gate 3 per change.
 */
public final class GameObject {
	public int id, uid, type, layer, flags, state, stateStep, stateTimer, health;

	public int[] params;

	public int x, y, vx, vy, animation, queuedAnimation = -1, animCounter = -1;

	public GameObject attachedObject;

	public static GameObject heroObject, altHeroObject, companionObject, bossObject, removableObject, markerObject;

	/**
	 * linkedObject is the grabber holding the player. The other three are cleared by AppManager and
	 * not used here.
	 */
	public static GameObject linkedObject, trackedObject, targetObject, focusObject;

	public static int requiredCount, collectedCount;

	public static boolean standardLevel = true;

	public static short[] sineTable;

	/** Think-range margin in tiles around the view. */
	private static int range = 5;

	private static final int NONE = Integer.MIN_VALUE;

	static final int LEFT = 4112, RIGHT = 8256, UP = 1028, DOWN = 2304, FIRE = 16416;

	static final int FROZEN = 536870912, ACTIVE = 1073741824, SHOWN = -2147483648;

	/** Per frame, in 1/256 px: gravity, top fall speed, jump, walk, run and climb speeds. */
	private static final int GRAV = 384, FALL = 2816, JUMP = 3072, WALK = 768, RUN = 1280, CLIMB = 512;

	/** Sprite slot per kind (-1 invisible). */
	private static final byte[] KIND_SLOT = { -1, 0, 1, 2, 3, 4, 5, 8, -1, 10, 11, 12, -1, 13, -1, -1, -1, -1, -1, -1, 15,
			16, -1, -1, -1, 7, 6, -1, -1, -1, -1, -1, -1, -1, 9, -1, -1, 14 };

	/** Box w, h in px per sprite slot 0..16. */
	private static final byte[] SLOT_SIZE = { 12, 22, 16, 26, 12, 12, 16, 16, 16, 10, 20, 28, 16, 16, 10, 10, 6, 24, 40, 40,
			14, 14, 32, 8, 16, 32, 6, 6, 16, 48, 12, 12, 20, 20 };

	private int kind, slot, w, h, homeX, homeY, sx, sy;

	/** hurt blinks and shields, attack is the swing, look counts frames of looking or minigame time. */
	private int hurt, attack, look, prompt = -1;

	private boolean dormant, ground, blocked;

	/** The level params P0..P13. */
	private int[] arg = new int[14];

	/**
	 * A level object (x, y in px; params is loadLevel's shared array, so it is copied). Registers
	 * itself with AppManager.addObject.
	 */
	public GameObject(int type, int variant, int x, int y, int[] params) {
		this.type = type;
		if (params != null)
			System.arraycopy(params, 0, arg, 0, 14);
		id = arg[0];
		init(type & 255, x, y);
		slot = kind < KIND_SLOT.length ? KIND_SLOT[kind] : -1;
		setSize();
		layer = 2;
		switch (kind) {
		case 1:
		case 2:
			if (kind == 1)
				heroObject = this;
			else
				altHeroObject = this;
			layer = 4;
			flags = ACTIVE | SHOWN;
			this.params[14] = kind == 1 ? 20 : 0;
			state = 4;
			break;
		case 3:
			companionObject = this;
			layer = 3;
			flags = ACTIVE;
			state = 4;
			break;
		case 4:
		case 5:
		case 6:
		case 34:
			layer = 3;
			health = arg[1] > 0 ? arg[1] : kind == 34 ? 700 : kind == 6 ? 100 : 20;
			flags = 1;
			stateTimer = kind == 34 ? 30 : 0;
			if (arg[2] != 0) {
				dormant = true;
				flags |= FROZEN;
			} else if (kind == 34)
				bossObject = this;
			break;
		case 8:
			w = arg[1];
			h = arg[2];
			break;
		case 11:
			health = arg[1] > 0 ? arg[1] : 3;
			flags = ACTIVE;
			break;
		case 12:
			layer = 0;
			w = arg[1] << 4;
			h = arg[2] << 4;
			AppManager.markTiles(x - (w >> 1) >> 4, y - h >> 4, arg[1], arg[2]);
			break;
		case 13:
			layer = 4;
			stateTimer = 16;
			break;
		case 21:
			layer = 3;
			break;
		case 26:
			layer = 4;
			animation = variant;
			break;
		case 37:
			state = arg[1] != 0 ? 1 : 0;
			if (arg[2] != 0)
				removableObject = this;
			flags = ACTIVE;
			break;
		}
		AppManager.addObject(this);
	}

	/**
	 * A script actor (x, y in px): not registered, drawn with sprites[kind].
	 */
	public GameObject(int kind, int x, int y, int layer) {
		type = kind;
		init(kind, x, y);
		slot = kind;
		setSize();
		this.layer = layer;
	}

	private void init(int kind, int x, int y) {
		this.kind = kind;
		this.x = homeX = x << 8;
		this.y = homeY = y << 8;
		health = 100;
		stateStep = 2;
		params = new int[24];
		params[1] = NONE;
		// A prop rests on its own spot: params[0..1] is where it glides to.
		if (kind == 20) {
			params[0] = this.x;
			params[1] = this.y;
		}
	}

	private void setSize() {
		int s = slot >= 0 && slot <= 16 ? slot : 6;
		w = SLOT_SIZE[s << 1];
		h = SLOT_SIZE[(s << 1) + 1];
	}

	public static void configure(int margin) {
		range = margin;
	}

	/** Degrees to sine times 256 from the 0..180 table. */
	public static int sin(int degrees) {
		degrees %= 360;
		if (degrees < 0)
			degrees += 360;
		return degrees <= 180 ? sineTable[degrees] : -sineTable[degrees - 180];
	}

	public static int cos(int degrees) {
		return sin(degrees + 90);
	}

	/**
	 * Hands objects bound by a script back to their own behaviour: no glide target, no queued
	 * animation mode, not frozen (dormant enemies stay frozen).
	 */
	public static void onCutsceneEnd() {
		if (AppManager.objects == null)
			return;
		for (int i = 0; i < AppManager.objectCount; i++) {
			GameObject o = AppManager.objects[i];
			o.flags &= ~134217728;
			if (!o.dormant)
				o.flags &= ~FROZEN;
			if (o.kind != 20)
				o.params[1] = NONE;
		}
	}

	// ---- registration-side members AppManager calls ----

	public void setPosition(int x, int y, boolean facingLeft) {
		this.x = x;
		this.y = y;
		vx = vy = 0;
		face(facingLeft);
		state = 4;
		attachedObject = null;
	}

	/** Box {left, top, right, bottom} in 1/256 px. */
	public int[] getBounds() {
		return new int[] { x - (w << 7), y - (h << 8), x + (w << 7), y };
	}

	/**
	 * 1: inside the view grown by the think margin; 2: on screen. The view is 176 x 176 px at the
	 * negated scroll.
	 */
	public boolean isInRange(int mode) {
		int m = mode == 1 ? range << 12 : 0;
		int left = -AppManager.scrollX, top = -AppManager.scrollY;
		return x + (w << 7) > left - m && x - (w << 7) < left + 45056 + m && y > top - m
				&& y - (h << 8) < top + 45056 + m;
	}

	public void updateScreenPosition() {
		sx = (x >> 8) + (AppManager.scrollX >> 8);
		sy = (y >> 8) + (AppManager.scrollY >> 8);
	}

	public int[] saveState() {
		return new int[] { uid, x, y, state, stateStep, stateTimer, health, flags, animation };
	}

	public void restoreState(int[] s) {
		x = s[1];
		y = s[2];
		state = s[3];
		stateStep = s[4];
		stateTimer = s[5];
		health = s[6];
		flags = s[7] & ~4096;
		setAnimation(s[8]);
		if (kind == 7 && state == 1)
			markerObject = this;
	}

	// ---- animation ----

	/** Keeps the running animation when it is the same one. */
	public void setAnimation(int anim) {
		if (anim != animation) {
			animation = anim;
			animCounter = -1;
		}
	}

	public void nextAnimation() {
		if (queuedAnimation >= 0) {
			animation = queuedAnimation;
			queuedAnimation = -1;
			animCounter = -1;
		}
	}

	/** Done on the last frame of its last step. */
	public boolean isAnimationDone() {
		return animCounter >= animTotal(sprite()) - 1;
	}

	/** Counts frames; -1 starts the animation fresh. */
	public void animate() {
		if (dormant)
			return;
		animCounter = animCounter < 0 ? 0 : animCounter + 1;
	}

	private Sprite sprite() {
		return slot >= 0 && slot < 30 ? AppManager.sprites[slot] : null;
	}

	private boolean hasAnim(Sprite s) {
		return s != null && animation >= 0 && animation < s.animCount() && s.getAnimLength(animation) > 0;
	}

	private int animTotal(Sprite s) {
		if (!hasAnim(s))
			return 0;
		int t = 0;
		for (int i = s.getAnimLength(animation) - 1; i >= 0; i--)
			t += s.getAnimDuration(animation, i);
		return t;
	}

	/** The step shown at animCounter; animations loop. */
	private int animStep(Sprite s) {
		int t = animTotal(s);
		if (t <= 0)
			return 0;
		int c = animCounter < 0 ? 0 : animCounter % t;
		for (int i = 0;; i++) {
			c -= s.getAnimDuration(animation, i);
			if (c < 0)
				return i;
		}
	}

	/**
	 * Removed, dormant, invisible kinds, open gates, title actors in play and blink frames while
	 * hurt (not in scripts) are not painted. The grabber uses its second palette while it holds.
	 */
	public void paint(Graphics g) {
		Sprite s = sprite();
		if (s == null || (flags & 4096) != 0 || dormant || kind == 37 && state == 1
				|| kind == 21 && AppManager.player != null || (hurt & 1) != 0 && !AppManager.scriptActive)
			return;
		s.palette = kind == 6 && state == 1 && s.paletteCount > 1 ? 1 : 0;
		if (hasAnim(s))
			s.paintAnimFrame(g, animation, animStep(s), sx, sy, flags & 1, 0, 0);
		else
			s.paintFrame(g, 0, sx, sy, flags & 1, 0, 0);
		s.palette = 0;
	}

	// ---- behaviour ----

	/**
	 * During a script (AppManager thinks only script objects then) an object follows the script:
	 * it glides to its moveto target at stateStep px a frame. Otherwise it runs its kind's rules.
	 */
	public void think() {
		if (dormant || (flags & (FROZEN | 4096)) != 0)
			return;
		if (hurt > 0)
			hurt--;
		if (AppManager.scriptActive && kind != 26 || state == -1) {
			glide();
			return;
		}
		switch (kind) {
		case 1:
		case 2:
			thinkPlayer();
			break;
		case 3:
			thinkCompanion();
			break;
		case 4:
			thinkWalker();
			break;
		case 5:
			thinkFlyer();
			break;
		case 6:
			thinkGrabber();
			break;
		case 34:
			thinkBoss();
			break;
		case 7:
			thinkCheckpoint();
			break;
		case 8:
			thinkTrigger();
			break;
		case 9:
			thinkSign();
			break;
		case 10:
			thinkPlatform();
			break;
		case 11:
		case 37:
			syncCells(state == 0);
			break;
		case 13:
			thinkThrown();
			break;
		case 20:
			glide();
			break;
		case 25:
			thinkPickup();
			break;
		case 26:
			if (isAnimationDone())
				AppManager.removeObject(this);
			break;
		}
	}

	/** Script op 31's target: params[0..1] for props, params[1..2] (NONE = none) for the rest. */
	private void glide() {
		int tx, ty;
		if (kind == 20) {
			tx = params[0];
			ty = params[1];
		} else {
			if (params[1] == NONE)
				return;
			tx = params[1];
			ty = params[2];
		}
		int sp = stateStep > 0 ? stateStep << 8 : 512;
		int dx = clamp(tx - x, sp);
		x += dx;
		y += clamp(ty - y, sp);
		if (dx != 0)
			face(dx < 0);
		if (x == tx && y == ty && kind != 20)
			params[1] = NONE;
	}

	private static int clamp(int v, int max) {
		return v > max ? max : v < -max ? -max : v;
	}

	private void face(boolean left) {
		if (left)
			flags |= 1;
		else
			flags &= ~1;
	}

	private static void sound(int id) {
		if (AppManager.soundOn)
			AppManager.playSound(id);
	}

	// ---- tiles ----

	/** The map's left and right edges are walls. */
	private static boolean solid(int tx, int ty) {
		if (tx < 0 || tx >= AppManager.mapWidth)
			return true;
		int t = AppManager.getTileType(tx, ty);
		return t == 1 || t == 4;
	}

	/** Solid from above: platforms and the top cell of a ladder. */
	private static boolean top(int tx, int ty) {
		int t = AppManager.getTileType(tx, ty);
		return t == 2 || t == 3 && AppManager.getTileType(tx, ty - 1) != 3;
	}

	/**
	 * Moves by vx, vy against the tiles (a move stays under 16 px). tops: lands on platforms and
	 * ladder tops; players also land on platform objects (kind 10) and ride them (attachedObject).
	 */
	private void move(boolean tops) {
		int hw = w << 7, hh = h << 8;
		blocked = false;
		ground = false;
		if (vx != 0) {
			int nx = x + vx;
			int c = vx > 0 ? nx + hw - 1 >> 12 : nx - hw >> 12;
			for (int row = y - hh >> 12; row <= y - 1 >> 12; row++)
				if (solid(c, row)) {
					nx = vx > 0 ? (c << 12) - hw : (c + 1 << 12) + hw;
					blocked = true;
					break;
				}
			x = nx;
		}
		int ny = y + vy, l = x - hw >> 12, r = x + hw - 1 >> 12;
		if (vy > 0) {
			int row = ny - 1 >> 12;
			if (row << 12 >= y)
				for (int c = l; c <= r; c++)
					if (solid(c, row) || tops && top(c, row)) {
						ny = row << 12;
						ground = true;
						break;
					}
		} else if (vy < 0) {
			int row = ny - hh >> 12;
			if (row < y - hh >> 12)
				for (int c = l; c <= r; c++)
					if (solid(c, row)) {
						ny = (row + 1 << 12) + hh;
						vy = 0;
						break;
					}
		}
		GameObject rider = null;
		if (!ground && vy > 0 && tops && (kind == 1 || kind == 2))
			for (int i = 0; i < AppManager.objectCount; i++) {
				GameObject p = AppManager.objects[i];
				int pt = p.y - (p.h << 8);
				if (p.kind == 10 && (p.flags & 4096) == 0 && y <= pt && ny >= pt && x + hw > p.x - (p.w << 7)
						&& x - hw < p.x + (p.w << 7)) {
					ny = pt;
					ground = true;
					rider = p;
					break;
				}
			}
		if (ground)
			vy = 0;
		y = ny;
		if (kind == 1 || kind == 2)
			attachedObject = rider;
	}

	private void fall(boolean tops) {
		vy += GRAV;
		if (vy > FALL)
			vy = FALL;
		move(tops);
	}

	/** No floor under the leading edge. */
	private boolean gapAhead() {
		return gapEnd() != 0;
	}

	/** 0 on floor, else the near edge of the floor past the gap ahead (NONE past 4 cells). */
	private int gapEnd() {
		int d = (flags & 1) != 0 ? -1 : 1, c = d < 0 ? x - (w << 7) - 1 >> 12 : x + (w << 7) >> 12, row = y >> 12;
		for (int n = 0; n < 5; n++, c += d)
			if (solid(c, row) || top(c, row))
				return n == 0 ? 0 : d > 0 ? c << 12 : c + 1 << 12;
		return NONE;
	}

	/** A tile of that type touches the box (grown by 1 px). */
	private boolean touching(int t) {
		for (int c = x - (w << 7) - 256 >> 12; c <= x + (w << 7) >> 12; c++)
			for (int row = y - (h << 8) - 256 >> 12; row <= y >> 12; row++)
				if (AppManager.getTileType(c, row) == t)
					return true;
		return false;
	}

	private boolean onLadder() {
		int c = x >> 12;
		return AppManager.getTileType(c, y - 1 >> 12) == 3 || AppManager.getTileType(c, y - (h << 7) >> 12) == 3;
	}

	private boolean ladderBelow() {
		return AppManager.getTileType(x >> 12, y >> 12) == 3;
	}

	private boolean belowMap() {
		return y - (h << 8) > AppManager.mapHeight << 12;
	}

	/** Walls and gates: their cells solid (type 1) or empty, edited only where they differ. */
	private void syncCells(boolean shut) {
		for (int c = x - (w << 7) >> 12; c <= x + (w << 7) - 1 >> 12; c++)
			for (int row = y - (h << 8) >> 12; row <= y - 1 >> 12; row++) {
				int t = AppManager.getTileType(c, row);
				if (t >= 0 && (t == 1) != shut)
					AppManager.setTileBits(c, row, shut ? 2 : 0);
			}
	}

	// ---- contact ----

	private boolean overlaps(GameObject o, int grow) {
		return o != null && (o.flags & 4096) == 0 && x + (w << 7) + grow > o.x - (o.w << 7)
				&& x - (w << 7) - grow < o.x + (o.w << 7) && y > o.y - (o.h << 8) && y - (h << 8) < o.y;
	}

	private static boolean alive(GameObject p) {
		return p != null && p.health > 0 && p.state != 15;
	}

	/** Enemy touch: hurts the player and the companion on foot. */
	private void touchHurt(int amount) {
		if (alive(AppManager.player) && overlaps(AppManager.player, 0))
			AppManager.player.damage(amount, 0);
		GameObject c = companionObject;
		if (c != null && c.state != 6 && overlaps(c, 0))
			c.damage(amount, 0);
	}

	/** Damages awake enemies and walls in the box; returns the number hit. */
	private int hitBox(int left, int top, int right, int bottom, int amount) {
		int n = 0;
		for (int i = 0; i < AppManager.objectCount; i++) {
			GameObject o = AppManager.objects[i];
			int k = o.kind;
			if ((k == 4 || k == 5 || k == 6 || k == 34 || k == 11) && !o.dormant && (o.flags & 4096) == 0
					&& right > o.x - (o.w << 7) && left < o.x + (o.w << 7) && bottom > o.y - (o.h << 8) && top < o.y) {
				o.damage(amount, 0);
				n++;
			}
		}
		return n;
	}

	private void effect(int anim) {
		new GameObject(26, anim, x >> 8, (y >> 8) - (h >> 1) + 8, null);
	}

	/**
	 * Players: health, blink shield, knock back (cause 1 = killed by the level); companion: at 0
	 * the level is lost (249, 2); enemies: at 0 an effect and removal (the boss fires its event);
	 * walls count hits.
	 */
	public void damage(int amount, int cause) {
		if ((flags & 4096) != 0 || health <= 0)
			return;
		switch (kind) {
		case 1:
		case 2:
			if (state == 15 || amount < 1000 && hurt > 0)
				return;
			health -= amount;
			hurt = 16;
			sound(9);
			if (health <= 0) {
				health = 0;
				hurt = 0;
				if (state == 13) {
					AppManager.bannerState = -1;
					AppManager.clearHint();
					release();
				}
				state = 15;
				stateTimer = 15;
				vx = 0;
				if (cause != 1)
					vy = -JUMP / 2;
				setAnimation(9);
			} else if (state != 13 && state != 9) {
				state = 1;
				vy = -JUMP / 2;
				vx = (flags & 1) != 0 ? WALK : -WALK;
			}
			break;
		case 3:
			if (state == 15 || state == 6 || hurt > 0)
				return;
			health -= amount;
			hurt = 16;
			sound(9);
			if (health <= 0) {
				health = 0;
				state = 15;
				setAnimation(9);
				if (AppManager.levelEnd == 0)
					AppManager.handleEvent(249, 2);
			}
			break;
		case 4:
		case 5:
		case 6:
		case 34:
			if (dormant || hurt > 0)
				return;
			health -= amount;
			hurt = 4;
			sound(8);
			if (health <= 0) {
				health = 0;
				effect(kind == 34 ? 3 : 0);
				sound(13);
				AppManager.removeObject(this);
				if (kind == 34) {
					bossObject = null;
					if (arg[3] != 0)
						AppManager.handleEvent(arg[3], arg[4]);
				}
			}
			break;
		case 11:
			if (--health <= 0) {
				state = 1;
				syncCells(false);
				effect(1);
				sound(13);
				AppManager.removeObject(this);
			}
			break;
		}
	}

	/**
	 * Enemies: 1 wakes a dormant one (mode 2 counts into requiredCount). Gate: 1 opens, 0 shuts.
	 */
	public void onEvent(int value) {
		if (kind == 37) {
			state = value == 1 ? 1 : 0;
			syncCells(state == 0);
		} else if ((kind == 4 || kind == 5 || kind == 6 || kind == 34) && value == 1 && dormant) {
			dormant = false;
			flags &= ~FROZEN;
			if (arg[2] == 2) {
				flags |= 32768;
				requiredCount++;
			}
			if (kind == 34)
				bossObject = this;
		}
	}

	// ---- players ----

	/**
	 * States: 4 ground, 1 air, 9 climbing, 13 minigame (step 4 balance, 5 held), 15 dying, 16
	 * riding a platform. One key at a time, so a jump keeps its run-up speed.
	 */
	private void thinkPlayer() {
		int held = AppManager.inputHeld, pressed = AppManager.inputPressed;
		if (attack > 0)
			attack--;
		if (state == 15) {
			fall(true);
			if (stateTimer > 0 && --stateTimer == 0)
				AppManager.handleEvent(248, 0);
			return;
		}
		if (state == 13) {
			minigame();
			return;
		}
		boolean l = (held & LEFT) != 0, r = (held & RIGHT) != 0, onFoot = state == 4 || state == 16;
		boolean carry = kind == 2 && AppManager.powerupType == 1;
		if (state == 9) {
			vx = l ? -WALK / 2 : r ? WALK / 2 : 0;
			if (vx != 0)
				face(l);
			vy = (held & UP) != 0 ? -CLIMB : (held & DOWN) != 0 ? CLIMB : 0;
			move(false);
			vy = 0;
			if (!onLadder())
				state = 1;
			else if (ground)
				state = 4;
			setAnimation(4);
		} else {
			boolean run = l && AppManager.tapCount == 4 || r && AppManager.tapCount == 6;
			if (l || r) {
				vx = (run ? RUN : WALK) * (l ? -1 : 1);
				face(l);
			} else if (onFoot && (pressed & UP) == 0)
				vx = 0;
			params[18] = run && onFoot ? params[18] + 1 : 0;
			if ((pressed & UP) != 0 && onLadder()) {
				state = 9;
				vx = vy = 0;
				x = (x >> 12 << 12) + 2048;
			} else if ((pressed & UP) != 0 && onFoot) {
				vy = carry ? -JUMP * 3 / 4 : -JUMP;
				state = 1;
				sound(7);
			} else if ((held & DOWN) != 0 && onFoot && ladderBelow()) {
				state = 9;
				vx = 0;
				x = (x >> 12 << 12) + 2048;
				y += 512;
			}
			// Holding down (crouch) or up on the ground looks down or up after 6 frames.
			if (onFoot && state != 1 && state != 9 && !l && !r && (held & (UP | DOWN)) != 0)
				look++;
			else
				look = 0;
			flags &= ~3072;
			if (look > 6)
				flags |= (held & UP) != 0 ? 1024 : 2048;
			if ((pressed & FIRE) != 0 && attack == 0 && standardLevel && state != 9)
				doAttack();
			if (state != 9) {
				fall(true);
				state = ground ? attachedObject != null ? 16 : 4 : 1;
			}
			if (attack == 0)
				setAnimation(state == 1 ? vy < 0 ? 2 : 3 : run ? 17 : carry ? vx != 0 ? 21 : 20 : vx != 0 ? 1
						: (held & DOWN) != 0 ? 5 : 0);
		}
		if (touching(4))
			damage(20, 2);
		if (belowMap())
			damage(1000, 1);
		// Key prompt: up under a ladder, down on its top.
		int want = state == 9 ? -1 : onLadder() ? 3 : ladderBelow() ? 4 : -1;
		if (want >= 0 && AppManager.toolbarItem != want)
			AppManager.setToolbar(want);
		else if (want < 0 && prompt >= 0 && AppManager.toolbarItem == prompt)
			AppManager.setToolbar(-1);
		prompt = want;
	}

	/**
	 * Fire: the hero throws while power lasts (10 a throw), else a punch in front (the alt hero's
	 * is stronger).
	 */
	private void doAttack() {
		attack = 4;
		int dir = (flags & 1) != 0 ? -1 : 1;
		if (kind == 1 && params[14] >= 10) {
			params[14] -= 10;
			GameObject t = new GameObject(13, 0, (x >> 8) + dir * 8, (y >> 8) - 8, null);
			t.vx = dir * 1536;
			t.face(dir < 0);
			setAnimation(7);
			sound(11);
		} else {
			int edge = x + dir * (w << 7);
			hitBox(dir > 0 ? edge - 1024 : edge - 5120, y - (h << 8), dir > 0 ? edge + 5120 : edge + 1024, y,
					kind == 2 ? 40 : 25);
			setAnimation(6);
			sound(8);
		}
	}

	/**
	 * Step 4 balance (event 205): a pinned needle hurts and starts a new round; stateTimer,
	 * counted down every third frame, reaching 0 wins. Step 5 held by the grabber: a full mash
	 * meter frees the player and hurts the grabber, a drained one hurts the player.
	 */
	private void minigame() {
		vx = vy = 0;
		if (stateStep == 5) {
			GameObject g = linkedObject;
			if (g == null || (g.flags & 4096) != 0 || g.health <= 0) {
				release();
				return;
			}
			if (AppManager.updateBanner()) {
				damage(20, 3);
				release();
			} else if (AppManager.bannerValue >= 38) {
				g.hurt = 0;
				g.damage(50, 3);
				release();
			}
			return;
		}
		if (AppManager.updateBanner()) {
			damage(25, 3);
			if (health > 0) {
				AppManager.setBanner(1, 6);
				stateTimer = 20;
			}
		} else if (++look % 3 == 0 && --stateTimer <= 0) {
			AppManager.bannerState = -1;
			AppManager.clearHint();
			state = 4;
			stateStep = 0;
			setAnimation(0);
		}
	}

	/** Lets go of the grabber's hold: the player hops away, the grabber rests. */
	private void release() {
		GameObject g = linkedObject;
		linkedObject = null;
		if (AppManager.toolbarItem == 1)
			AppManager.setToolbar(-1);
		if (state != 13)
			return;
		state = 1;
		stateStep = 0;
		vy = -JUMP / 2;
		if (g != null) {
			g.state = 0;
			g.stateTimer = 24;
			vx = g.x > x ? -WALK : WALK;
		}
	}

	/**
	 * Follows behind the player (state 4), jumps walls and gaps when the player is not below,
	 * rides on the player's head while powerupType is 1 (state 6), and is put back beside the
	 * player when left far behind or fallen off the map (the fall hurts).
	 */
	private void thinkCompanion() {
		GameObject p = AppManager.player;
		if (state == 15 || p == null)
			return;
		if (AppManager.powerupType == 1) {
			state = 6;
			face((p.flags & 1) != 0);
			x = p.x;
			y = p.y - (p.h << 8);
			vx = vy = 0;
			setAnimation(3);
			return;
		}
		if (state == 6)
			state = 4;
		int side = (p.flags & 1) != 0 ? 1 : -1;
		boolean fell = belowMap();
		if (fell || Math.abs(p.x - x) > 40960 || Math.abs(p.y - y) > 32768) {
			x = p.x + side * 3072;
			y = p.y;
			vx = vy = 0;
			if (fell)
				damage(25, 1);
		}
		if (ground) {
			int dx = p.x + side * 5120 - x;
			vx = Math.abs(dx) > 1536 ? (dx < 0 ? -1 : 1) * (Math.abs(dx) > 12288 ? RUN : WALK) : 0;
			if (vx != 0) {
				face(vx < 0);
				// At a gap it jumps when the player is past it, else waits unless the player is below.
				int end = gapEnd();
				boolean gap = end != 0;
				if (p.y <= y + 2048 && (blocked || gap && end != NONE && (vx < 0 ? p.x < end : p.x > end)))
					vy = -JUMP;
				else if (gap && p.y <= y + 2048)
					vx = 0;
			}
		}
		fall(true);
		if (touching(4))
			damage(20, 2);
		setAnimation(!ground ? 2 : vx != 0 ? 1 : 0);
	}

	// ---- enemies ----

	/** Patrols, turning at walls and ledges; hurts on touch. */
	private void thinkWalker() {
		int sp = (arg[3] > 0 ? arg[3] : 2) << 8;
		vx = (flags & 1) != 0 ? -sp : sp;
		fall(true);
		if (blocked || ground && gapAhead())
			flags ^= 1;
		touchHurt(10);
		setAnimation(1);
		if (belowMap())
			AppManager.removeObject(this);
	}

	/** Flies across its spot (2 px a frame) on a sine path; hurts on touch. */
	private void thinkFlyer() {
		int span = (arg[4] > 0 ? arg[4] : 48) << 8;
		x += (flags & 1) != 0 ? -512 : 512;
		if (x < homeX - span)
			flags &= ~1;
		else if (x > homeX + span)
			flags |= 1;
		stateTimer = (stateTimer + 12) % 360;
		y = homeY + sin(stateTimer) * (arg[3] > 0 ? arg[3] : 16);
		touchHurt(10);
		setAnimation(1);
	}

	/**
	 * Stands facing the player; touching him (unless resting, stateTimer) holds him: player
	 * state 13 step 5, the mash meter (banner 2). Its state 1 is the hold.
	 */
	private void thinkGrabber() {
		GameObject p = AppManager.player;
		if (stateTimer > 0)
			stateTimer--;
		fall(true);
		if (p == null || state == 1) {
			setAnimation(11);
			return;
		}
		face(p.x < x);
		setAnimation(0);
		if (stateTimer == 0 && linkedObject == null && alive(p) && p.hurt == 0
				&& (p.state == 4 || p.state == 1 || p.state == 16) && overlaps(p, 0)) {
			linkedObject = this;
			state = 1;
			p.state = 13;
			p.stateStep = 5;
			p.vx = p.vy = 0;
			p.attachedObject = null;
			p.setAnimation(10);
			AppManager.setBanner(2, 8);
			sound(14);
		}
	}

	/**
	 * Walks at the player; every 30..49 frames hops and stomps on landing: the screen shakes
	 * and a grounded player within 96 px is hurt. Hurts on touch; a hit pushes it back 9 px.
	 */
	private void thinkBoss() {
		GameObject p = AppManager.player;
		if (p == null)
			return;
		int dx = p.x - x;
		if (state == 0) {
			face(dx < 0);
			vx = hurt > 0 ? dx < 0 ? 768 : -768 : Math.abs(dx) > 2048 ? (dx < 0 ? -384 : 384) : 0;
			setAnimation(1);
			if (--stateTimer <= 0) {
				state = 1;
				vx = 0;
				vy = -JUMP * 3 / 4;
				setAnimation(2);
			}
		}
		fall(true);
		if (state == 1 && ground) {
			state = 0;
			stateTimer = 30 + Math.abs(AppManager.random.nextInt() % 20);
			AppManager.setShake(12);
			if (alive(p) && (p.state == 4 || p.state == 16) && Math.abs(dx) < 24576)
				p.damage(15, 0);
		}
		touchHurt(15);
	}

	// ---- world pieces ----

	/** First touch: the new respawn spot (with P1's event) and checkpoint save. */
	private void thinkCheckpoint() {
		GameObject p = AppManager.player;
		if (state == 0 && alive(p) && overlaps(p, 0)) {
			state = 1;
			markerObject = this;
			setAnimation(12);
			sound(12);
			AppManager.setPlayerSpot(x >> 8, y >> 8, (p.flags & 1) != 0, arg[1]);
		}
	}

	/** First touch by the player fires its one or two events, then it is gone. */
	private void thinkTrigger() {
		if (alive(AppManager.player) && overlaps(AppManager.player, 0)) {
			AppManager.removeObject(this);
			if (arg[3] != 0)
				AppManager.handleEvent(arg[3], arg[4]);
			if (arg[5] != 0)
				AppManager.handleEvent(arg[5], arg[6]);
		}
	}

	/** The hint panel while the player is near (8 px), cleared on leaving. */
	private void thinkSign() {
		boolean near = alive(AppManager.player) && overlaps(AppManager.player, 2048);
		if (near != (state == 1)) {
			state = near ? 1 : 0;
			if (near)
				AppManager.setHint(arg[1], arg[2]);
			else
				AppManager.clearHint();
		}
	}

	/**
	 * Goes between its spot and spot + (P1, P2), resting 12 frames at each end, and carries the
	 * player riding it (state 16).
	 */
	private void thinkPlatform() {
		if (stateTimer > 0) {
			stateTimer--;
			vx = vy = 0;
		} else {
			int sp = (arg[3] > 0 ? arg[3] : 1) << 8;
			int gx = state == 0 ? homeX + (arg[1] << 8) : homeX, gy = state == 0 ? homeY + (arg[2] << 8) : homeY;
			vx = clamp(gx - x, sp);
			vy = clamp(gy - y, sp);
			x += vx;
			y += vy;
			if (x == gx && y == gy) {
				state ^= 1;
				stateTimer = 12;
			}
		}
		GameObject p = AppManager.player;
		if (p != null && p.state == 16 && p.attachedObject == this) {
			p.x += vx;
			p.y = y - (h << 8);
		}
	}

	/** Flies 16 frames; hits enemies and walls, stops at solid tiles. */
	private void thinkThrown() {
		x += vx;
		if (hitBox(x - (w << 7), y - (h << 8), x + (w << 7), y, 35) > 0 || --stateTimer < 0
				|| solid(x >> 12, y - (h << 7) >> 12))
			AppManager.removeObject(this);
		setAnimation(0);
	}

	private void thinkPickup() {
		GameObject p = AppManager.player;
		if (alive(p) && overlaps(p, 0)) {
			if (arg[1] == 1) {
				if (p.kind == 1)
					p.params[14] = Math.min(50, p.params[14] + 25);
			} else
				p.health = Math.min(100, p.health + 25);
			collectedCount++;
			sound(10);
			AppManager.removeObject(this);
		}
	}
}
