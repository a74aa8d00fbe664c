package jp.co.welrono.i3.ui;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jp.co.welrono.i3.config.ConfigManagerIfc;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * This class tries to load the screen class referenced by <i>screenUrl</i>.
 * The package names for the screen will be taken
 * from the local configuration file under the name "screen.packages".
 *
 */
public class DefaultScreenLocator implements ScreenLocatorIfc {

	static Category log = Category.getInstance(DefaultScreenLocator.class.getName());

	private List packages;
	private String prefix = null;

	/** Loads the screen corresponding to the <i>screenUrl</i> from the local
	 * configuration object. If the screen is not found, a <code>null</code>
	 * value is returned. */
	public Screen getScreen(String screenUrl) {
		ConfigManagerIfc config = ConfigManager.getInstance();
		// The prefix and the package list are read once and cached on this locator. Later config
		// changes are not seen.
		if ( prefix == null ) {
			prefix = config.getString("screen.url.prefix", "");
		}
		if ( screenUrl.startsWith(prefix) ) {
			screenUrl = screenUrl.substring(prefix.length());
		}
		// Example: prefix "/app" and URL "/app/admin/user_list.html" give pack "admin." and
		// screenName "User_list". With screen.packages ["screens"], the class tried is
		// "screens.admin.User_list".
		String screenName = screenUrl;
		String pack = "";
		int lastIndex = screenName.lastIndexOf('/');
		if ( lastIndex != -1 ) {
			screenName = screenName.substring(lastIndex + 1);
			pack = screenUrl.substring(0, lastIndex);
		}
		else {
			if ( screenName.startsWith("/") ) {
				screenName = screenName.substring(1);
			}
		}
		pack = pack.replace('/', '.');
		if ( pack.startsWith(".") ) {
			pack = pack.substring(1);
		}
		if ( ! pack.equals("") ) {
			pack = pack + '.';
		}
		lastIndex = screenName.lastIndexOf('.');
		if ( lastIndex != -1 ) {
			screenName = screenName.substring(0, lastIndex);
		}
		// An empty name has no screen. Only the first letter stays upper case, so a class named
		// "UserList" is never matched.
		if ( screenName.equals("") ) {
			return null;
		}
		screenName = screenName.substring(0,1).toUpperCase() + screenName.substring(1).toLowerCase();
		if ( packages == null ) {
			packages = config.getList("screen.packages", new Vector());
		}
		Iterator i = packages.iterator();
		Screen screen = null;
		while ( i.hasNext() ) {
			StringBuffer sb = new StringBuffer((String)i.next());
			// An empty package entry stands for the default package, so no leading dot is added.
			if ( sb.length() > 0 ) {
				sb.append('.');
			}
			sb.append(pack);
			sb.append(screenName);
			try {
				// The first package that yields an instance wins, so the order of screen.packages
				// matters. Failures other than a missing class are logged and the search goes on.
				screen = (Screen) Class.forName(sb.toString()).newInstance();
			}
			catch ( ClassNotFoundException e ) {
				// not in this package, try the next one
			}
			catch ( Exception e ) {
				log.l7dlog(Priority.WARN, "exception", e);
			}
			if ( screen != null ) {
				log.debug(sb);
				break;
			}
		}
		return screen;
	}

}
