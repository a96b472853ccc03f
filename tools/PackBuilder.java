import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource packs from the plain-text sources in the data dir. Usage: java tools/PackBuilder.java
 * <data dir> <out dir>. Formats: the notes on pack, rle, palette, blob and Spr; the map text: readMap.
 */
public class PackBuilder {
	/** Little-endian byte writer. */
	static class Out extends ByteArrayOutputStream {
		Out b(int v) { write(v); return this; }
		Out s(int v) { write(v); write(v >> 8); return this; }
		Out i(int v) { s(v); s(v >> 16); return this; }
	}

	/**
	 * A sprite being built. Bytes: u8 module count, then w, h each; u16 frame count, each u8 part count then module,
	 * dx, dy, flags per part; u8 animation count, each u8 step count then frame, duration per step; u8 palette count
	 * and the palettes; then one palette-index byte per pixel, module by module.
	 */
	static class Spr {
		int slot = -1, pack, cache, file;
		List<int[]> mods = new ArrayList<>(), frames = new ArrayList<>(), anims = new ArrayList<>(), pals = new ArrayList<>(), palFiles = new ArrayList<>();
		List<byte[]> pix = new ArrayList<>();

		byte[] bytes() {
			Out o = new Out();
			o.b(mods.size());
			for (int[] m : mods) o.b(m[0]).b(m[1]);
			o.s(frames.size());
			for (int[] f : frames) { o.b(f.length / 4); for (int v : f) o.b(v); }
			o.b(anims.size());
			for (int[] a : anims) { o.b(a.length / 2); for (int v : a) o.b(v); }
			o.b(pals.size());
			for (int[] p : pals) palette(o, p);
			for (byte[] p : pix) o.write(p, 0, p.length);
			return o.toByteArray();
		}
	}

	// kinds (their parameters: GameObject's header): name, id (= low byte of the type), type, sprite slot (-1 none)
	static final String[] KIND_NAMES = { "hero", "althero", "companion", "walker", "flyer", "grabber", "checkpoint", "trigger", "sign",
			"platform", "wall", "foreground", "thrown", "prop", "title", "pickup", "effect", "boss", "gate" };
	static final int[][] KINDS = { { 1, 0x020001, 0 }, { 2, 0x020002, 1 }, { 3, 0x050003, 2 }, { 4, 0x880004, 3 }, { 5, 0x080005, 4 },
			{ 6, 0x080006, 5 }, { 7, 0x200007, 8 }, { 8, 0x000008, -1 }, { 9, 0x000009, 10 }, { 10, 0x20000A, 11 }, { 11, 0x20000B, 12 },
			{ 12, 0x00000C, -1 }, { 13, 0x00000D, 13 }, { 20, 0x000014, 15 }, { 21, 0x400015, 16 }, { 25, 0x800019, 7 }, { 26, 0x00001A, 6 },
			{ 34, 0x088022, 9 }, { 37, 0x000025, 14 } };
	// script ops: name, op code, operands (b byte, s short, i int, z zero byte without a value)
	static final String[] OPS = { "camera 11 ssb", "actor 21 bzbssz", "drop 22 b", "setflags 23 bi", "clearflags 24 bi", "anim 25 bbb",
			"setanim 26 bb", "next 29 b", "place 30 bss", "moveto 31 bss", "step 33 bb", "bind 34 bb", "wait 42 b", "event 43 bb" };
	static final int MAPS = 11, SOUNDS = 29;

	static Path data, out;
	static String fontChars = "";
	static List<String[]> glyphs = new ArrayList<>();
	static Map<String, Spr> sprites = new LinkedHashMap<>();
	static Spr[] slots = new Spr[30];

	public static void main(String[] args) throws IOException {
		data = Paths.get(args[0]);
		out = Paths.get(args[1]);
		Files.createDirectories(out);
		readFont();
		readSprites();
		// sprite packs: /s shared (pack -1), /s0../s3 per map; each sprite's palette files follow it
		List<List<byte[]>> packs = new ArrayList<>();
		for (int p = 0; p < 5; p++) packs.add(new ArrayList<>());
		Out spriteTable = new Out();
		for (int slot = 0; slot < slots.length; slot++) {
			Spr s = slots[slot];
			if (s == null) { spriteTable.i(0); continue; }
			List<byte[]> pk = packs.get(s.pack + 1);
			s.file = pk.size();
			pk.add(rle(s.bytes()));
			for (int[] p : s.palFiles) { Out o = new Out(); palette(o, p); pk.add(o.toByteArray()); }
			spriteTable.b(s.pack).b(s.file).b(1 + s.palFiles.size()).b(s.cache);
		}
		pack("s", packs.get(0));
		for (int p = 0; p < 4; p++) pack("s" + p, packs.get(p + 1));
		for (String t : new String[] { "t0", "t1", "t2", "ts" }) pack(t, List.of(sprite(t).bytes()));
		// maps
		List<byte[]> l = new ArrayList<>();
		Out levelBlob = new Out();
		for (int n = 0; n < MAPS; n++) readMap(n, l, levelBlob);
		pack("l", l);
		// objectTypeTable: 37 entries of 4 bytes, entry id-1 holds the type little-endian, byte 3 the variant (0)
		byte[] typeTable = new byte[148];
		for (int[] k : KINDS) for (int j = 0; j < 3; j++) typeTable[(k[0] - 1) * 4 + j] = (byte) (k[1] >> (8 * j));
		byte[][] intro = blob(strings("intro.txt"));
		pack("d1", List.of(sprite("intro").bytes(), sprite("menu").bytes(), sprite("font").bytes(), fontChars.getBytes(StandardCharsets.ISO_8859_1),
				levelBlob.toByteArray(), typeTable, spriteTable.toByteArray(), intro[0], intro[1], sprite("logo").bytes()));
		// sine table (sin 0..180 degrees times 256), blobs 0 and 1, sounds
		Out sine = new Out();
		for (int d = 0; d <= 180; d++) sine.s((int) Math.round(Math.sin(Math.toRadians(d)) * 256));
		byte[][] words = blob(strings("words.txt")), pages = blob(strings("pages.txt"));
		Out info = new Out();
		List<byte[]> music = new ArrayList<>();
		for (String line : lines("sounds.txt")) {
			if (comment(line)) continue;
			int[] v = Arrays.stream(line.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
			check(v[0] == music.size(), "sounds.txt: sound " + music.size() + " expected");
			info.b(1).b(v[1]);
			music.add(midi(v[2], v[3], Arrays.copyOfRange(v, 4, v.length)));
		}
		check(music.size() == SOUNDS, "sounds.txt: " + SOUNDS + " sounds expected");
		pack("m", music);
		pack("d2", List.of(sine.toByteArray(), words[0], words[1], pages[0], pages[1], new byte[0], new byte[1], info.toByteArray()));
		// the NEW badge of the IGP menu entry
		BufferedImage img = new BufferedImage(18, 11, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 11; y++) for (int x = 0; x < 18; x++) img.setRGB(x, y, 0xFFD02020);
		Spr badge = new Spr();
		module(badge, 18, 11, 0);
		text(badge, "1", 2, 1, 1, "NEW");
		for (int p = 0; p < 18 * 11; p++) if (badge.pix.get(0)[p] != 0) img.setRGB(p % 18, p / 18, 0xFFFFFFFF);
		ImageIO.write(img, "png", out.resolve("new.png").toFile());
	}

	static void check(boolean ok, String what) {
		if (!ok) throw new IllegalStateException(what);
	}

	static boolean comment(String line) {
		return line.trim().isEmpty() || line.startsWith("#");
	}

	static List<String> lines(String name) throws IOException {
		return Files.readAllLines(data.resolve(name), StandardCharsets.ISO_8859_1);
	}

	static Spr sprite(String name) {
		Spr s = sprites.get(name);
		check(s != null, "sprites.txt: no sprite " + name);
		return s;
	}

	/** Pack: u16 count, count u32 offsets from the end of the table (the last closes the last entry), entries. */
	static void pack(String name, List<byte[]> entries) throws IOException {
		Out o = new Out();
		o.s(entries.size() + 1);
		int off = 0;
		for (byte[] e : entries) { o.i(off); off += e.length; }
		o.i(off);
		for (byte[] e : entries) o.write(e, 0, e.length);
		Files.write(out.resolve(name), o.toByteArray());
	}

	/** u32 length, then runs: c < 128 c+1 literal bytes, c >= 128 the next byte c-126 times. */
	static byte[] rle(byte[] d) {
		Out o = new Out();
		o.i(d.length);
		int i = 0, n = d.length;
		while (i < n) {
			int r = 1;
			while (i + r < n && r < 129 && d[i + r] == d[i]) r++;
			if (r > 1) { o.b(r + 126).b(d[i]); i += r; continue; }
			int j = i + 1;
			while (j < n && j - i < 128 && !(j + 1 < n && d[j] == d[j + 1])) j++;
			o.b(j - i - 1);
			o.write(d, i, j - i);
			i = j;
		}
		return o.toByteArray();
	}

	/** Palette: u8 colour count (with 0, transparent, first), then u32 ARGB colours. */
	static void palette(Out o, int[] colours) {
		o.b(colours.length + 1).i(0);
		for (int c : colours) o.i(0xFF000000 | c);
	}

	/** Lines 'INDEX TEXT' with every index in order; \n (two characters) is a line break. */
	static List<String> strings(String name) throws IOException {
		List<String> r = new ArrayList<>();
		for (String line : lines(name)) {
			if (comment(line)) continue;
			String[] w = line.split(" ", 2);
			check(Integer.parseInt(w[0]) == r.size(), name + ": index " + r.size() + " expected");
			r.add(w.length > 1 ? w[1] : "");
		}
		return r;
	}

	/** String blob: the strings each followed by a 0 byte, and the u16 count plus u16 end offsets. */
	static byte[][] blob(List<String> strings) {
		Out d = new Out(), o = new Out();
		o.s(strings.size());
		for (String s : strings) {
			byte[] b = s.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1);
			d.write(b, 0, b.length);
			d.b(0);
			o.s(d.size());
		}
		return new byte[][] { d.toByteArray(), o.toByteArray() };
	}

	static void readFont() throws IOException {
		List<String> ls = lines("font.txt");
		for (int k = 0; k < ls.size(); k++) {
			if (!ls.get(k).startsWith(": ")) continue;
			String cs = ls.get(k).substring(2);
			String[][] rows = new String[7][];
			for (int r = 0; r < 7; r++) rows[r] = ls.get(k + 1 + r).trim().split(" +");
			for (int c = 0; c < cs.length(); c++) {
				String[] g = new String[7];
				for (int r = 0; r < 7; r++) g[r] = rows[r][c];
				glyphs.add(g);
			}
			fontChars += cs;
			k += 7;
		}
	}

	static int textWidth(String t) {
		int w = 0;
		for (char ch : t.toCharArray()) {
			int g = fontChars.indexOf(ch);
			w += g < 0 ? 4 : glyphs.get(g)[0].length() + 1;
		}
		return w - 1;
	}

	/** Draws t with the font glyphs into the sprite's last module; x "c" centres it. */
	static void text(Spr s, String xs, int y, int sc, int c, String t) {
		int x = xs.equals("c") ? (s.mods.get(s.mods.size() - 1)[0] - textWidth(t) * sc) / 2 : Integer.parseInt(xs);
		for (char ch : t.toCharArray()) {
			int g = fontChars.indexOf(ch);
			if (g < 0) { x += 4 * sc; continue; }
			String[] rows = glyphs.get(g);
			for (int r = 0; r < 7; r++)
				for (int q = 0; q < rows[r].length(); q++)
					if (rows[r].charAt(q) == '#') fill(s, x + q * sc, y + r * sc, sc, sc, c);
			x += (rows[0].length() + 1) * sc;
		}
	}

	/** Fills a rectangle of the sprite's last module, clipped to it. */
	static void fill(Spr s, int x, int y, int w, int h, int c) {
		int[] m = s.mods.get(s.mods.size() - 1);
		byte[] p = s.pix.get(s.pix.size() - 1);
		for (int yy = Math.max(y, 0); yy < Math.min(y + h, m[1]); yy++)
			for (int xx = Math.max(x, 0); xx < Math.min(x + w, m[0]); xx++) p[yy * m[0] + xx] = (byte) c;
	}

	static void module(Spr s, int w, int h, int c) {
		s.mods.add(new int[] { w, h });
		byte[] p = new byte[w * h];
		Arrays.fill(p, (byte) c);
		s.pix.add(p);
	}

	static int colour(String hex) {
		return Integer.parseInt(hex, 16);
	}

	static int shade(int c, int num, int add) {
		int r = 0;
		for (int sh = 0; sh < 24; sh += 8) {
			int v = c >> sh & 255;
			r |= Math.min(255, v * num / 100 + (255 - v) * add / 100) << sh;
		}
		return r;
	}

	static void readSprites() throws IOException {
		Spr s = null;
		for (String line : lines("sprites.txt")) {
			if (comment(line)) continue;
			String[] w = line.trim().split("\\s+");
			int[] v = new int[w.length];
			for (int k = 1; k < w.length; k++)
				if (w[k].matches("-?\\d+")) v[k] = Integer.parseInt(w[k]);
			switch (w[0]) {
			case "sprite":
				s = new Spr();
				sprites.put(w[1], s);
				if (w.length > 2) {
					s.slot = v[1];
					s.pack = v[2];
					s.cache = v[3];
					slots[s.slot] = s;
				}
				break;
			case "pal":
			case "palfile":
				int[] p = new int[w.length - 1];
				for (int k = 1; k < w.length; k++) p[k - 1] = colour(w[k]);
				(w[0].equals("pal") ? s.pals : s.palFiles).add(p);
				break;
			case "box": {
				// body (1), darker outline (2), 2x2 light eye near the top right (3); frame 1 bobs one pixel lower
				int bw = v[1], bh = v[2], c = colour(w[3]);
				s.pals.add(new int[] { c, shade(c, 55, 0), shade(c, 100, 80) });
				module(s, bw, bh, 2);
				fill(s, 1, 1, bw - 2, bh - 2, 1);
				fill(s, bw - 4, 2, 2, 2, 3);
				s.frames.add(new int[] { 0, -bw / 2, -bh, 0 });
				s.frames.add(new int[] { 0, -bw / 2, -bh + 1, 0 });
				break;
			}
			case "mod":
				module(s, v[1], v[2], w.length > 3 ? v[3] : 0);
				break;
			case "rect":
				fill(s, v[1], v[2], v[3], v[4], v[5]);
				break;
			case "edge":
				fill(s, v[1], v[2], v[3], 1, v[5]);
				fill(s, v[1], v[2] + v[4] - 1, v[3], 1, v[5]);
				fill(s, v[1], v[2], 1, v[4], v[5]);
				fill(s, v[1] + v[3] - 1, v[2], 1, v[4], v[5]);
				break;
			case "disc":
				for (int dy = -v[3]; dy <= v[3]; dy++)
					for (int dx = -v[3]; dx <= v[3]; dx++)
						if (dx * dx + dy * dy <= v[3] * v[3]) fill(s, v[1] + dx, v[2] + dy, 1, 1, v[4]);
				break;
			case "text":
				text(s, w[1], v[2], v[3], v[4], line.trim().split("\\s+", 6)[5]);
				break;
			case "glyphs":
				for (String[] g : glyphs) {
					module(s, g[0].length(), 7, 0);
					for (int r = 0; r < 7; r++)
						for (int q = 0; q < g[r].length(); q++)
							if (g[r].charAt(q) == '#') fill(s, q, r, 1, 1, 1);
				}
				break;
			case "frame":
				int[] f = new int[(w.length - 1) / 3 * 4];
				for (int k = 0; k < f.length / 4; k++) {
					f[k * 4] = v[1 + k * 3];
					f[k * 4 + 1] = v[2 + k * 3];
					f[k * 4 + 2] = v[3 + k * 3];
				}
				s.frames.add(f);
				break;
			case "frames":
				for (int m = v[1]; m <= v[2]; m++) s.frames.add(new int[] { m, v[3], v[4], 0 });
				break;
			case "anim":
				for (int k = 0; k < v[1]; k++) s.anims.add(Arrays.copyOfRange(v, 2, v.length));
				break;
			case "opaque":
				for (byte[] px : s.pix) for (int k = 0; k < px.length; k++) if (px[k] == 0) px[k] = (byte) v[1];
				break;
			case "copy":
				Spr src = sprite(w[1]);
				s.mods.addAll(src.mods);
				for (byte[] px : src.pix) s.pix.add(px.clone());
				s.frames.addAll(src.frames);
				s.anims.addAll(src.anims);
				break;
			default:
				throw new IllegalStateException("sprites.txt: " + line);
			}
		}
	}

	/** Type 0 MIDI file, one track: tempo 120, the program, then each note for ticks (0 = a rest). */
	static byte[] midi(int program, int ticks, int[] notes) {
		Out t = new Out();
		t.b(0).b(0xFF).b(0x51).b(3).b(0x07).b(0xA1).b(0x20);
		t.b(0).b(0xC0).b(program);
		int rest = 0;
		for (int n : notes) {
			if (n == 0) { rest += ticks; continue; }
			vlq(t, rest);
			t.b(0x90).b(n).b(100);
			vlq(t, ticks);
			t.b(0x80).b(n).b(0);
			rest = 0;
		}
		vlq(t, rest);
		t.b(0xFF).b(0x2F).b(0);
		Out o = new Out();
		o.write("MThd".getBytes(), 0, 4);
		o.b(0).b(0).b(0).b(6).b(0).b(0).b(0).b(1).b(0).b(96);
		o.write("MTrk".getBytes(), 0, 4);
		int n = t.size();
		o.b(n >> 24).b(n >> 16).b(n >> 8).b(n);
		o.write(t.toByteArray(), 0, n);
		return o.toByteArray();
	}

	static void vlq(Out o, int v) {
		if (v >= 128) o.b(v >> 7 | 0x80);
		o.b(v & 127);
	}

	static int kindId(String k) {
		int i = Arrays.asList(KIND_NAMES).indexOf(k);
		return i >= 0 ? KINDS[i][0] : Integer.parseInt(k);
	}

	/** Adds the slot to the map's sprite list when it lives in a per-map pack. */
	static void useSlot(TreeSet<Integer> used, int slot) {
		if (slot >= 0 && slot < slots.length && slots[slot] != null && slots[slot].pack >= 0) used.add(slot);
	}

	/**
	 * One map file -> the 9 /l entries and its levelBlob record. Lines ('#' a comment): "type T" (0..2); "sprites
	 * SLOT..." more per-map sprite slots; "tiles", one row of cells a line, "end" ('.' empty, '#' solid, '=' platform,
	 * 'H' climbable, '^' hazard, '%' solid drawn over the objects); "obj KIND X Y P..." (a KIND_NAMES name or id, its
	 * feet in pixels, the parameters in GameObject's header); "script N", lines of OPS or "skip" (where skipping
	 * jumps to), "end"; "text T", the map's texts in order, \n a line break.
	 */
	static void readMap(int n, List<byte[]> l, Out levelBlob) throws IOException {
		String name = "map" + n + ".txt";
		List<String> ls = lines(name);
		List<String> rows = new ArrayList<>(), texts = new ArrayList<>();
		Out objects = new Out();
		TreeMap<Integer, Out> scripts = new TreeMap<>();
		TreeMap<Integer, Integer> skips = new TreeMap<>();
		TreeSet<Integer> used = new TreeSet<>();
		int type = -1;
		for (int k = 0; k < ls.size(); k++) {
			String line = ls.get(k);
			if (comment(line)) continue;
			String[] w = line.trim().split("\\s+");
			switch (w[0]) {
			case "type":
				type = Integer.parseInt(w[1]);
				break;
			case "tiles":
				while (!(line = ls.get(++k).trim()).equals("end")) rows.add(line);
				break;
			case "obj": {
				int id = kindId(w[1]);
				for (int[] kd : KINDS) if (kd[0] == id) useSlot(used, kd[2]);
				objects.b(w.length - 1).s(id);
				for (int j = 2; j < w.length; j++) objects.s(Integer.parseInt(w[j]));
				break;
			}
			case "sprites":
				for (int j = 1; j < w.length; j++) useSlot(used, Integer.parseInt(w[j]));
				break;
			case "script": {
				int num = Integer.parseInt(w[1]);
				Out body = new Out();
				skips.put(num, -1);
				while (!(line = ls.get(++k).trim()).equals("end")) {
					if (comment(line)) continue;
					String[] a = line.split("\\s+");
					if (a[0].equals("skip")) { skips.put(num, body.size()); continue; }
					String op = null;
					for (String o : OPS) if (o.startsWith(a[0] + " ")) op = o;
					check(op != null, name + ": unknown op " + line);
					String[] spec = op.split(" ");
					body.b(Integer.parseInt(spec[1]));
					int arg = 1;
					for (char c : spec[2].toCharArray()) {
						long val = c == 'z' ? 0 : Long.decode(a[arg++]);
						if (c == 's') body.s((int) val);
						else if (c == 'i') body.i((int) val);
						else body.b((int) val);
					}
					check(arg == a.length, name + ": operands of " + line);
					if (a[0].equals("actor")) useSlot(used, Integer.parseInt(a[2]));
				}
				scripts.put(num, body);
				break;
			}
			case "text":
				texts.add(line.trim().substring(5));
				break;
			default:
				throw new IllegalStateException(name + ": " + line);
			}
		}
		check(type >= 0 && type <= 2 && !rows.isEmpty(), name + ": type and tiles expected");
		int w = rows.get(0).length(), h = rows.size();
		check(w < 256 && h < 256, name + ": map too large");
		byte[] back = new byte[w * h], front = new byte[w * h], bits = new byte[w * h];
		for (int y = 0; y < h; y++) {
			check(rows.get(y).length() == w, name + ": row " + y + " width");
			for (int x = 0; x < w; x++) {
				char c = rows.get(y).charAt(x);
				int t = ".#=H^%".indexOf(c);
				check(t >= 0, name + ": cell " + c);
				int i = y * w + x;
				back[i] = (byte) ((x >> 2) + (y >> 2) & 1);
				front[i] = (byte) (t == 5 ? 1 : t);
				bits[i] = (byte) (t == 5 ? 3 : t << 1);
			}
		}
		// type 2 has no back layer, so its empty cells draw /t2 frame 4 (opaque sky) to clear the tile ring
		Out backList = new Out(), frontList = new Out(), script = new Out();
		backList.b(0).b(0).b(2).s(0).s(1);
		frontList.b(w).b(h).b(5).s(type == 2 ? 4 : -1).s(0).s(1).s(2).s(3);
		int count = scripts.isEmpty() ? 0 : scripts.lastKey() + 1;
		script.b(count);
		for (int i = 0; i < count; i++) {
			Out body = scripts.get(i);
			if (body == null || body.size() == 0) { script.s(0); continue; }
			script.s(body.size()).s(skips.get(i));
			script.write(body.toByteArray(), 0, body.size());
		}
		byte[][] t = blob(texts);
		l.addAll(List.of(type == 2 ? new byte[0] : backList.toByteArray(), frontList.toByteArray(), type == 2 ? new byte[0] : rle(back),
				rle(front), rle(bits), rle(objects.toByteArray()), rle(script.toByteArray()), t[0], t[1]));
		// levelBlob: type, count, the per-map slots in ascending pack and file order
		Integer[] ids = used.toArray(new Integer[0]);
		Arrays.sort(ids, (a, b) -> (slots[a].pack * 256 + slots[a].file) - (slots[b].pack * 256 + slots[b].file));
		levelBlob.b(type).b(ids.length);
		for (int id : ids) levelBlob.b(id);
	}
}
