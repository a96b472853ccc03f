import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * AdBadge - Controls the blinking NEW badge.
 * Once ads are removed, the state is saved to RMS and the badge disappears.
 */
public final class AdBadge {

    // RMS storage name
    private static final String RMS_NAME = "ig_adsKIKO";

    // Cached state: -1=not checked, 0=hide (ads removed), 1=show
    public static int state = -1;

    // Blink animation
    public static boolean blinkVisible = false;
    public static long lastBlinkTime;
    public static long BLINK_INTERVAL = 500L; // toggle interval in ms

    // Cached badge image
    public static Image badgeImage = null;

    /**
     * Call this to remove ads. Writes a record to RMS so the state persists.
     */
    public static void disableAds() {
        try {
            RecordStore rs = RecordStore.openRecordStore(RMS_NAME, true);
            if (rs.getNumRecords() == 0) {
                byte[] data = new byte[1];
                data[0] = 0;
                rs.addRecord(data, 0, 1);
                rs.closeRecordStore();
            }
        } catch (Exception e) {}
        // The badge is hidden for this session even if the write above failed.
        state = 0;
    }

    /**
     * Returns true if ads should be shown (badge visible).
     * Returns false if ads have been removed (RMS record exists).
     * If the record store cannot be read, returns true without caching the result.
     */
    public static boolean shouldShowAds() {
        if (state == -1) {
            try {
                RecordStore rs = RecordStore.openRecordStore(RMS_NAME, true);
                // Any record counts as ads removed; its contents are never read.
                if (rs.getNumRecords() > 0) {
                    rs.closeRecordStore();
                    state = 0;
                    return false;
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                // A failed read returns true without setting state, so the next call tries the
                // store again.
                return true;
            }
            state = 1;
            return true;
        }
        if (state == 0) return false;
        if (state == 1) return true;
        // Any other value that state has been set to hides the badge.
        return false;
    }

    /**
     * Draw the blinking NEW badge at the given position.
     *
     * @param g      Graphics context
     * @param x      X position (anchor)
     * @param y      Y position (anchor)
     * @param anchor Graphics anchor (e.g., Graphics.TOP | Graphics.RIGHT)
     */
    public static void drawBadge(Graphics g, int x, int y, int anchor) {
        if (!shouldShowAds()) return;

        // Blink toggle
        long now = System.currentTimeMillis();
        // lastBlinkTime starts at 0, so the first call turns the badge visible. After that it
        // shows for about 500 ms and hides for about 500 ms, as long as drawBadge runs more often
        // than that.
        if (now - lastBlinkTime > BLINK_INTERVAL) {
            blinkVisible = !blinkVisible;
            lastBlinkTime = System.currentTimeMillis();
        }

        if (!blinkVisible) return;

        // Load badge image (cached)
        if (badgeImage == null) {
            try {
                badgeImage = Image.createImage("/ig_new");
            } catch (Exception e) {}
        }

        g.drawImage(badgeImage, x, y, anchor);
    }
}
