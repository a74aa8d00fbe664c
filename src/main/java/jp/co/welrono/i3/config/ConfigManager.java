package jp.co.welrono.i3.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import jp.co.welrono.i3.exception.ParameterNotFoundException;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Reads a configuration file, a <code>java.util.Properties</code> file
 * named by <i>configFile</i> under <i>rootPath</i>. The key
 * <code>ContextPath</code> gives <i>rootPath</i> where the file does not
 * set it. <p>
 *
 * <code>init</code> and <code>getInstance</code> keep one shared instance,
 * for any application that uses a single configuration file.
 *
 */
public class ConfigManager implements ConfigManagerIfc {

	static Category log = Category.getInstance(ConfigManager.class.getName());

	private static ConfigManager instance = null;

	private Properties properties = new Properties();

	/**
	 * A file that cannot be read is logged, and leaves every key but
	 * <code>ContextPath</code> missing.
	 */
	public ConfigManager ( String rootPath, String configFile ) {
		InputStream in = null;
		try {
			in = new FileInputStream(new File(rootPath, configFile));
			properties.load(in);
		}
		catch ( IOException e ) {
			log.l7dlog(Priority.ERROR, "io_exception", e);
		}
		finally {
			try {
				if ( in != null ) {
					in.close();
				}
			}
			catch ( IOException e ) {
				log.l7dlog(Priority.ERROR, "io_exception", e);
			}
		}
		if ( properties.getProperty("ContextPath") == null ) {
			properties.setProperty("ContextPath", rootPath);
		}
	}

	/**
	 * Replaces the shared instance with one read from the given file.
	 */
	public static synchronized void init ( String rootPath, String configFile ) {
		instance = new ConfigManager(rootPath, configFile);
	}

	/**
	 * Returns null until init has run.
	 */
	public static ConfigManagerIfc getInstance () {
		return instance;
	}

	public String getString ( String key ) throws ParameterNotFoundException {
		String value = properties.getProperty(key);
		if ( value == null ) {
			throw new ParameterNotFoundException(key);
		}
		return value;
	}

	public String getString ( String key, String defValue ) {
		return properties.getProperty(key, defValue);
	}

	public int getInt ( String key ) throws ParameterNotFoundException, NumberFormatException {
		return Integer.parseInt(getString(key));
	}

	public int getInt ( String key, int defValue ) {
		try {
			return getInt(key);
		}
		catch ( Exception e ) {
			return defValue;
		}
	}

	public boolean getBoolean ( String key ) throws ParameterNotFoundException {
		return Boolean.valueOf(getString(key)).booleanValue();
	}

	public boolean getBoolean ( String key, boolean defValue ) {
		try {
			return getBoolean(key);
		}
		catch ( ParameterNotFoundException e ) {
			return defValue;
		}
	}

	/**
	 * Gives the entries whose keys begin with the key and a dot, under the
	 * rest of their keys: "db.user" is "user" in the map of "db".
	 */
	public Map getMap ( String key ) throws ParameterNotFoundException {
		String prefix = key + ".";
		Map map = new HashMap();
		Enumeration names = properties.propertyNames();
		while ( names.hasMoreElements() ) {
			String name = (String) names.nextElement();
			if ( name.startsWith(prefix) ) {
				map.put(name.substring(prefix.length()), properties.getProperty(name));
			}
		}
		if ( map.isEmpty() ) {
			throw new ParameterNotFoundException(key);
		}
		return map;
	}

	public Map getMap ( String key, Map defValue ) {
		try {
			return getMap(key);
		}
		catch ( ParameterNotFoundException e ) {
			return defValue;
		}
	}

	/**
	 * Splits the value on commas and trims each entry. An empty entry stays:
	 * "a, ,b" gives "a", "" and "b".
	 */
	public List getList ( String key ) throws ParameterNotFoundException {
		String[] entries = getString(key).split(",", -1);
		List list = new Vector();
		for ( int i = 0 ; i < entries.length ; i++ ) {
			list.add(entries[i].trim());
		}
		return list;
	}

	public List getList ( String key, List defValue ) {
		try {
			return getList(key);
		}
		catch ( ParameterNotFoundException e ) {
			return defValue;
		}
	}

}
