// Stand-in for the maker's in-game promotion service (IGP), which is not part of this project and is
// not rebuilt: it lists the JAD's IGP-1, IGP-2, ... entries (NAME,URL) and opens the chosen URL through
// the MIDlet's platformRequest. Only the members AppManager calls.
import javax.microedition.lcdui.Graphics;

public final class IGP {

	public static boolean enabled;

	/**
	 * 0 loading, 1 the list.
	 */
	public static int phase;

	public static int loadProgress;

	public static int loadTotal;

	private static String[] entries;

	private static String[] names;

	private static String[] urls;

	private static String loadingText;

	private static int selected;

	/**
	 * Enabled when the MIDlet has IGP-1; the entries run on while IGP-n is set.
	 */
	public static void initialize() {
		int count = 0;
		while (GloftKIKO.instance.getAppProperty("IGP-" + (count + 1)) != null)
			count++;
		entries = new String[count];
		for (int i = 0; i < count; i++)
			entries[i] = GloftKIKO.instance.getAppProperty("IGP-" + (i + 1));
		enabled = count > 0;
	}

	public static void startLoading(String text, int language) {
		loadingText = text;
		loadProgress = 0;
		loadTotal = entries.length;
		names = new String[loadTotal];
		urls = new String[loadTotal];
		selected = 0;
	}

	/**
	 * Step n (1..loadTotal) splits entry n-1 into its name and URL.
	 */
	public static void loadStep(int step) {
		String entry = entries[step - 1].trim();
		int comma = entry.indexOf(',');
		names[step - 1] = entry.substring(0, comma).trim();
		urls[step - 1] = entry.substring(comma + 1).trim();
	}

	public static void finishLoading() {
		loadingText = null;
	}

	public static void paint(Graphics g) {
		g.setClip(0, 0, 176, 206);
		g.setColor(0);
		g.fillRect(0, 0, 176, 206);
		if (phase == 0) {
			AppManager.fontSprite.palette = 0;
			if (loadingText != null)
				AppManager.fontSprite.drawString(g, loadingText.toUpperCase(), 88, 90, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(16777215);
			g.drawRect(38, 100, 100, 6);
			g.fillRect(40, 102, 96 * Math.min(loadProgress, loadTotal) / Math.max(loadTotal, 1), 3);
			return;
		}
		for (int i = 0; i < names.length; i++) {
			AppManager.fontSprite.palette = i == selected ? 1 : 0;
			AppManager.fontSprite.drawString(g, names[i], 88, 40 + i * 20, Graphics.HCENTER | Graphics.TOP);
		}
		AppManager.fontSprite.palette = 0;
		AppManager.fontSprite.drawString(g, "BACK", 174, 204, Graphics.RIGHT | Graphics.BOTTOM);
		AppManager.fontSprite.drawString(g, "OPEN", 2, 204, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * 21/23 move up, 32/24 down, 6/25 open the chosen entry; others do nothing.
	 */
	public static void handleAction(int action) {
		if (phase != 1 || names.length == 0)
			return;
		if (action == 21 || action == 23)
			selected = (selected + names.length - 1) % names.length;
		else if (action == 32 || action == 24)
			selected = (selected + 1) % names.length;
		else if (action == 6 || action == 25)
			new PlatformRequester(urls[selected], true);
	}
}
