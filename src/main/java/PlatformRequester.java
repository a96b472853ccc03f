/*
 * Issues a MIDlet platform request on a background thread. The constructor stores the URL and flag
 * in static fields, then starts a thread that checks the flag every 500 ms and hands the URL to
 * the shared GloftKIKO instance. Because the fields are static, setting them later makes a running
 * thread issue another request.
 */
import javax.microedition.midlet.MIDlet;

public final class PlatformRequester implements Runnable {

    public PlatformRequester(String url, boolean req) {
        requestUrl = url;
        requestPending = req;
        requester = new Thread(this);
        requester.start();
    }

    public final void run() {
        // Polls for a pending request and issues it off the UI thread; stops after a failed request.
        while (true) {
            try {

                if (requestPending) {
                    try {
                        // Cleared before the call so the next poll does not repeat the same
                        // request.
                        requestPending = false;
                        System.out.println("Executing platform request on different thread for url: " + requestUrl);
                        GloftKIKO.instance.platformRequest(requestUrl);
                    } catch (Exception e) {
                        System.out.println("Exception in TEST platform request on different thread for url: " + requestUrl + " : " + e.toString());
                        
                        return;
                    }
                }

                Thread.sleep(500);

            } catch (Exception e) {
                System.out.println("Exception in TEST : " + e.toString());
            }

        }

    }

    public Thread requester;
    /**
     * Static, so every PlatformRequester thread reads the same URL and flag.
     */
    public static String requestUrl;
    public static boolean requestPending;
}
