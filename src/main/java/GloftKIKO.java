/*
 * MIDlet entry point: the constructor publishes itself in a static field and creates the
 * AppManager, and lifecycle callbacks forward show, pause and stop to it before notifying the
 * platform.
 */
import javax.microedition.midlet.MIDlet;

public class GloftKIKO extends MIDlet {
   
    /**
     * Read by PlatformRequester to call platformRequest from its background thread.
     */
    public  static  GloftKIKO instance;
    public  static  AppManager appManager;

    public GloftKIKO() {
        instance = this;
        appManager = new AppManager( );
    }
   
    public void startApp() {
        appManager.show( );
    }

    public void pauseApp() {
        appManager.pause( );
        notifyPaused( );
    }

    public void destroyApp(boolean unconditional) {
        AppManager.stopGame( );
        notifyDestroyed( );
    }

}
