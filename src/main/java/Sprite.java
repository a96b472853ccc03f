import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite: modules (palette-indexed pixel blocks), frames (parts placed from a hot spot), animations
 * (frame, duration steps) and palettes; also the bitmap font. Data format: load, and Spr in tools/PackBuilder.java.
 */
public class Sprite {
	/** Font: the character byte each module draws, in module order (set before initFont). */
	public static byte[] fontChars;
	/** Scratch bytes; AppManager frees them after loading tiles. */
	public static byte[] workBuffer;
	/** [0] counts module images built by buildCache; AppManager resets it. */
	public static int[] cacheState = new int[1];
	/** drawRegion transform per flip flags (1 flip x, 2 flip y). */
	private static final int[] TRANSFORM = { javax.microedition.lcdui.game.Sprite.TRANS_NONE,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
			javax.microedition.lcdui.game.Sprite.TRANS_ROT180 };

	public int palette;
	public int paletteCount;
	/** [palette][module]; paint uses it when the palette's row exists. */
	public Image[][] cachedImages;
	/** Module pixels, one palette index a byte, modules back to back. */
	public byte[] rawImageData;
	/** Module width and height, two bytes a module. */
	public byte[] rawModuleData;
	/** rawOffsets[0][m]: start of module m in rawImageData. */
	public int[][] rawOffsets;

	private int moduleCount;
	/** Per frame: 4 bytes a part (module, s8 dx, s8 dy, flags). */
	private byte[][] frames;
	/** Per animation: 2 bytes a step (frame, duration). */
	private byte[][] anims;
	/** ARGB colours per palette; index 0 is transparent. */
	private int[][] colours;
	/** Font: module per character (-1 none) and line height. */
	private int[] charMap;
	private int lineHeight;

	public Sprite() {
	}

	public void load(byte[] data, int offset) {
		int p = offset;
		moduleCount = data[p++] & 255;
		rawModuleData = new byte[moduleCount * 2];
		System.arraycopy(data, p, rawModuleData, 0, moduleCount * 2);
		p += moduleCount * 2;
		frames = new byte[(data[p] & 255) | (data[p + 1] & 255) << 8][];
		p += 2;
		for (int f = 0; f < frames.length; f++) {
			frames[f] = new byte[(data[p++] & 255) * 4];
			System.arraycopy(data, p, frames[f], 0, frames[f].length);
			p += frames[f].length;
		}
		anims = new byte[data[p++] & 255][];
		for (int a = 0; a < anims.length; a++) {
			anims[a] = new byte[(data[p++] & 255) * 2];
			System.arraycopy(data, p, anims[a], 0, anims[a].length);
			p += anims[a].length;
		}
		paletteCount = data[p++] & 255;
		colours = new int[paletteCount][];
		for (int i = 0; i < paletteCount; i++)
			p = readPalette(data, p, i);
		rawOffsets = new int[1][moduleCount];
		int size = 0;
		for (int m = 0; m < moduleCount; m++) {
			rawOffsets[0][m] = size;
			size += (rawModuleData[m * 2] & 255) * (rawModuleData[m * 2 + 1] & 255);
		}
		rawImageData = new byte[size];
		System.arraycopy(data, p, rawImageData, 0, size);
	}

	/** Reads u8 count then count u32 ARGB colours into palette i; returns the position after them. */
	private int readPalette(byte[] data, int p, int i) {
		int[] c = colours[i] = new int[data[p++] & 255];
		for (int k = 0; k < c.length; k++, p += 4)
			c[k] = (data[p] & 255) | (data[p + 1] & 255) << 8 | (data[p + 2] & 255) << 16
					| (data[p + 3] & 255) << 24;
		return p;
	}

	/** Sets palette index from an extra palette file; null data copies palette 0. */
	public void setPalette(int index, byte[] data) {
		if (index >= colours.length) {
			int[][] c = new int[index + 1][];
			System.arraycopy(colours, 0, c, 0, colours.length);
			colours = c;
		}
		if (data == null)
			colours[index] = colours[0].clone();
		else
			readPalette(data, 0, index);
		if (paletteCount < index + 1)
			paletteCount = index + 1;
	}

	/** Builds the cached images of modules first..last (-1: the last module) in palette pal. */
	public void buildCache(int pal, int first, int last, int unused) {
		if (last < 0)
			last = moduleCount - 1;
		if (cachedImages == null || cachedImages.length < paletteCount) {
			Image[][] c = new Image[paletteCount][];
			if (cachedImages != null)
				System.arraycopy(cachedImages, 0, c, 0, cachedImages.length);
			cachedImages = c;
		}
		if (cachedImages[pal] == null)
			cachedImages[pal] = new Image[moduleCount];
		for (int m = first; m <= last; m++, cacheState[0]++)
			cachedImages[pal][m] = makeModule(pal, m);
	}

	/** Builds module m's image in palette pal from the raw data. */
	private Image makeModule(int pal, int m) {
		int w = rawModuleData[m * 2] & 255, h = rawModuleData[m * 2 + 1] & 255;
		int[] argb = new int[w * h];
		int[] c = colours[pal];
		for (int i = 0, p = rawOffsets[0][m]; i < argb.length; i++, p++) {
			int k = rawImageData[p] & 255;
			if (k != 0)
				argb[i] = c[k];
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	/** Module m in the current palette: cached when the palette's row exists, else made from raw data. */
	private Image module(int m) {
		if (cachedImages != null && palette < cachedImages.length && cachedImages[palette] != null)
			return cachedImages[palette][m];
		return makeModule(palette, m);
	}

	/** Draws a module image with its top-left at (x, y), flipped by flags (1 x, 2 y). */
	private void drawModule(Graphics g, Image img, int x, int y, int flags) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORM[flags & 3], x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/** (x+dx, y+dy) is the hot spot; flags 1 flip x, 2 flip y mirror the part offsets too. */
	public void paintFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
		byte[] parts = frames[frame];
		x += dx;
		y += dy;
		for (int i = 0; i < parts.length; i += 4) {
			Image img = module(parts[i] & 255);
			int ox = parts[i + 1], oy = parts[i + 2];
			if ((flags & 1) != 0)
				ox = -ox - img.getWidth();
			if ((flags & 2) != 0)
				oy = -oy - img.getHeight();
			drawModule(g, img, x + ox, y + oy, parts[i + 3] ^ flags);
		}
	}

	/** Paints the frame of step (step mod length) of animation anim. */
	public void paintAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
		paintFrame(g, getAnimFrame(anim, step % getAnimLength(anim)), x, y, flags, dx, dy);
	}

	public int getAnimLength(int anim) {
		return anims[anim].length / 2;
	}

	public int getAnimFrame(int anim, int step) {
		return anims[anim][step * 2] & 255;
	}

	public int getAnimDuration(int anim, int step) {
		return anims[anim][step * 2 + 1] & 255;
	}

	public int animCount() {
		return anims.length;
	}

	/** A new image of the frame's bounding box, its top-left at the frame's minimum dx/dy. */
	public Image getImage(int frame) {
		byte[] parts = frames[frame];
		int n = parts.length / 4;
		Image[] imgs = new Image[n];
		int x0 = 255, y0 = 255, x1 = -255, y1 = -255;
		for (int i = 0; i < n; i++) {
			imgs[i] = module(parts[i * 4] & 255);
			int ox = parts[i * 4 + 1], oy = parts[i * 4 + 2];
			x0 = Math.min(x0, ox);
			y0 = Math.min(y0, oy);
			x1 = Math.max(x1, ox + imgs[i].getWidth());
			y1 = Math.max(y1, oy + imgs[i].getHeight());
		}
		int bw = x1 - x0, bh = y1 - y0;
		int[] out = new int[bw * bh];
		for (int i = 0; i < n; i++) {
			int w = imgs[i].getWidth(), h = imgs[i].getHeight(), fl = parts[i * 4 + 3];
			int[] px = new int[w * h];
			imgs[i].getRGB(px, 0, w, 0, 0, w, h);
			int base = (parts[i * 4 + 2] - y0) * bw + parts[i * 4 + 1] - x0;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int c = px[((fl & 2) != 0 ? h - 1 - y : y) * w + ((fl & 1) != 0 ? w - 1 - x : x)];
					if ((c >>> 24) != 0)
						out[base + y * bw + x] = c;
				}
		}
		return Image.createRGBImage(out, bw, bh, true);
	}

	/** This sprite is the font: module i draws character fontChars[i]; caches every palette. */
	public void initFont() {
		charMap = new int[256];
		for (int c = 0; c < 256; c++)
			charMap[c] = -1;
		for (int i = 0; i < fontChars.length && i < moduleCount; i++)
			charMap[fontChars[i] & 255] = i;
		for (int m = 0; m < moduleCount; m++)
			lineHeight = Math.max(lineHeight, rawModuleData[m * 2 + 1] & 255);
		lineHeight += 2;
		for (int p = 0; p < paletteCount; p++)
			buildCache(p, 0, -1, -1);
	}

	/** Module of character c, -1 when unmapped. */
	private int glyph(char c) {
		return c < 256 ? charMap[c] : -1;
	}

	/** Advance of character c: module width + 1; unmapped characters (and space) 4 px. */
	private int advance(char c) {
		int m = glyph(c);
		return m < 0 ? 4 : (rawModuleData[m * 2] & 255) + 1;
	}

	private int width(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += advance(s.charAt(i));
		return w;
	}

	/** One line; anchor HCENTER/LEFT/RIGHT and TOP/VCENTER/BOTTOM against the line box. */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= width(s) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= width(s);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= lineHeight / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeight;
		for (int i = 0; i < s.length(); i++) {
			int m = glyph(s.charAt(i));
			if (m >= 0)
				drawModule(g, module(m), x, y, 0);
			x += advance(s.charAt(i));
		}
	}

	/** '\n' breaks lines, lines wrap at 170 px (at the last space, else mid-word); the block is anchored whole. */
	public void drawPage(Graphics g, String s, int x, int y, int anchor) {
		int h = layout(null, s, 0, 0, 0) * lineHeight;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= h / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= h;
		layout(g, s, x, y, (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP);
	}

	/** Splits s into lines, draws them when g is not null; returns the line count. */
	private int layout(Graphics g, String s, int x, int y, int anchor) {
		int n = s.length(), lines = 0;
		for (int i = 0; i <= n; lines++) {
			int j = i, w = 0, space = -1, end, next;
			for (char c; j < n && (c = s.charAt(j)) != '\n'; j++) {
				if (c == ' ')
					space = j;
				if (w + advance(c) > 170 && j > i)
					break;
				w += advance(c);
			}
			if (j == n || s.charAt(j) == '\n')
				next = (end = j) + 1;
			else if (space > i)
				next = (end = space) + 1;
			else
				next = end = j;
			if (g != null)
				drawString(g, s.substring(i, end), x, y + lines * lineHeight, anchor);
			i = next;
		}
		return lines;
	}

	/** RGB lerp: value/max of the way from -> to. */
	public static int blendColor(int from, int to, int value, int max) {
		int r = 0;
		for (int sh = 0; sh < 24; sh += 8) {
			int a = from >> sh & 255, b = to >> sh & 255;
			r |= (a + (b - a) * value / max) << sh;
		}
		return r;
	}

	/** u32 unpacked length, then runs: c < 128: c+1 literal bytes; c >= 128: next byte c-126 times. */
	public static byte[] decompress(byte[] data) {
		if (data == null)
			return null;
		byte[] out = new byte[(data[0] & 255) | (data[1] & 255) << 8 | (data[2] & 255) << 16
				| (data[3] & 255) << 24];
		for (int p = 4, o = 0; o < out.length;) {
			int c = data[p++] & 255;
			if (c < 128) {
				System.arraycopy(data, p, out, o, c + 1);
				p += c + 1;
				o += c + 1;
			} else
				for (byte b = data[p++]; c-- > 126;)
					out[o++] = b;
		}
		return out;
	}
}
