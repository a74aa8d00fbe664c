/*
 * Turns a request's path into a screen name and asks a chain of ScreenLocatorIfc objects for the
 * Screen. The one shared instance builds the chain once: DefaultScreenLocator first, then each
 * class listed under screen.locators. getScreen(RunData) normalises the name and records it on the
 * RunData before the lookup, where the first non-null Screen wins and null means no locator knew
 * it.
 */
package jp.co.welrono.i3.ui;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

class ScreenLoader   {

    static Category log = Category.getInstance (ScreenLoader.class.getName ());

    private static ScreenLoader instance = null;

    /**
     * Shared across the class and filled only by the constructor, so its order is the lookup
     * order.
     */
    private static Vector screenLocators = new Vector ();

    private ScreenLoader ()   {
        screenLocators.add (new DefaultScreenLocator ());
    
        List list = ConfigManager.getInstance ().getList ("screen.locators", new Vector ());        
        log.debug (list);

        Iterator iter = list.iterator ();
        while (iter.hasNext ())   {
            String className = (String) iter.next ();

            ScreenLocatorIfc locator = null;

            try   {
                // Each configured name needs a public no-argument constructor; a class that is
                // missing, fails to build or is not a ScreenLocatorIfc is logged and skipped.
                locator = (ScreenLocatorIfc) Class.forName (className).newInstance ();
            }
            catch (ClassNotFoundException e)   {
                log.l7dlog (Priority.ERROR, "exception", e);
            }
            catch (Exception e)   {
                log.l7dlog (Priority.ERROR, "exception", e);
            }

            if (locator != null)   {
                screenLocators.add (locator);
            }
        }
    }

    public Screen getScreen (RunData data)   {
        String screenName = data.getRequest ().getPathInfo ();
        if (screenName == null)   {
            screenName = "";
        }

        // Example: path info "/admin/list.html" becomes "admin/list.html"; the last '/' is at 5
        // and the last '.' at 10, so the name is cut to "admin/list". For "a.b/c" the period sits
        // before the slash and nothing is cut.
        if (screenName.startsWith ("/"))   {
            screenName = screenName.substring (1);
        }
        int slashIndex = screenName.lastIndexOf ('/');
        
        // 一番最後の'/'からピリオドまでは
        int periodIndex = screenName.lastIndexOf ('.');
        if (periodIndex > slashIndex)   {
            screenName = screenName.substring (0, periodIndex);
        }
        data.setScreenName (screenName);
        
        return getScreen (screenName);
    }

    public Screen getScreen (String screenName)   {
        Screen screen = null;

        Iterator iter = screenLocators.iterator ();
        while (iter.hasNext ())   {
            ScreenLocatorIfc locator = (ScreenLocatorIfc) iter.next ();
            screen = locator.getScreen (screenName);
            if (screen != null)   {
                break;
            }
        }

        return screen;
    }

    public static synchronized ScreenLoader getInstance ()   {
        if (instance == null)   {
            instance = new ScreenLoader ();
        }
        return instance;
    }
}
