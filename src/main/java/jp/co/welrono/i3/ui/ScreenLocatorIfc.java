/*
 * Maps a screen name to a Screen; callers treat null as not found.
 */
package jp.co.welrono.i3.ui;

public interface ScreenLocatorIfc {
    
    public Screen getScreen (String screenName);
}
