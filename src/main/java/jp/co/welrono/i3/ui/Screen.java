package jp.co.welrono.i3.ui;

/**
 * All subclasses of <code>Screen</code> MUST implement the method
 * <code>doBuild(RunData data)</code>. This method is called by the
 * request broker servlet for the screen of the request. The
 * same data object is passed to all screens for an incoming request.
 * The user for the request is made available to the developer using
 * the <code>getUser()</code> method of the <code>RunData</code>
 * object.
 */

public abstract class Screen {

    /**
     * One loader is shared by every screen, fetched on the first callScreen.
     */
    private static ScreenLoader loader = null;

    /**
     * Returns the page text, or null when the servlet should print nothing.
     */
    protected abstract String doBuild(RunData data);

    /** Builds the named screen with the same run data; returns <code>null</code>
     * if no such screen is found. */
    protected String callScreen(String screenName, RunData data) {
        if ( loader == null ) {
            loader = ScreenLoader.getInstance();
        }
        // The shared data keeps the new screen name after the call. It is not restored.
        data.setScreenName(screenName);
        Screen screen = loader.getScreen(screenName);
        String str = null;
        if ( screen != null ) {
            str = screen.doBuild(data);
        }
        return str;
    }

}
