package jp.co.welrono.i3.ui;

import java.util.List;
import java.util.Map;

import jp.co.welrono.i3.config.ConfigManagerIfc;
import jp.co.welrono.i3.exception.ParameterNotFoundException;

/**
 * This is a wrapper class for the configuration manager. It utilizes local and
 * global configuration managers. If any parameter that exists in global
 * configuration manager also exists in local configuration manager, the one
 * from local configuration manager is taken. Used for the RequestBrokerServlet.
 * For any other application, use <code>jp.co.welrono.i3.config.ConfigManager</code> 
 * instead. <p> 
 *
 * This is a singleton class.
 *
 */
public class ConfigManager implements ConfigManagerIfc {
	
	/**
	 * Gives the wrapper its own local instance, built from the given root path and file and
	 * independent of the shared jp.co.welrono.i3.config.ConfigManager instance.
	 */
	static class LocalConfigManager extends jp.co.welrono.i3.config.ConfigManager {
		LocalConfigManager(String rootPath, String configFile) {
			super(rootPath, configFile);
		}
	}

	private ConfigManagerIfc localInstance  = null;
	private ConfigManagerIfc globalInstance = null;

	private static ConfigManager instance = null;

	private ConfigManager(ConfigManagerIfc local, ConfigManagerIfc global) {
		localInstance  = local;
		globalInstance = global;
	}

	/**
	 * Returns null until init has run.
	 */
	public static ConfigManagerIfc getInstance() {
		return instance;
	}

	/**
	 * Each call builds a new local manager and replaces the singleton. References taken earlier
	 * keep the old one.
	 */
	public static synchronized void init( String path, String file ) {
		LocalConfigManager local = new LocalConfigManager(path, file);
		// without a global config file, the local one also serves as the global one
		ConfigManagerIfc global = local;
		// When set, this system property names the global file, which is loaded relative to the
		// working directory ".".
		String globalConfigFile = System.getProperty("mast.config.file");
		if ( globalConfigFile != null ) {
			jp.co.welrono.i3.config.ConfigManager.init( ".", globalConfigFile );
			global = jp.co.welrono.i3.config.ConfigManager.getInstance();
		}
		instance = new ConfigManager(local, global);
	}

	public String getString ( String key ) throws ParameterNotFoundException {
		try {
			// Only ParameterNotFoundException falls through to the global manager. Any other
			// failure from the local manager is passed on.
			return localInstance.getString(key);
		}
		catch ( ParameterNotFoundException e ) {
			return globalInstance.getString(key);
		}
	}

	public String getString ( String key, String defValue ) {
		try {
			// Catches every exception, so a missing key and a malformed value both yield defValue.
			return getString(key);
		}
		catch ( Exception e ) {
			return defValue;
		}
	}

	public int getInt ( String key ) throws ParameterNotFoundException, NumberFormatException {
		try {
			// A local value that is not a number throws NumberFormatException here instead of
			// falling back to the global value.
			return localInstance.getInt(key);
		}
		catch ( ParameterNotFoundException e ) {
			return globalInstance.getInt(key);
		}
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
		try {
			return localInstance.getBoolean(key);
		}
		catch ( ParameterNotFoundException e ) {
			return globalInstance.getBoolean(key);
		}
	}

	public boolean getBoolean ( String key, boolean defValue ) {
		try {
			return getBoolean(key);
		}
		catch ( Exception e ) {
			return defValue;
		}
	}

	public Map getMap ( String key ) throws ParameterNotFoundException {
		try {
			return localInstance.getMap(key);
		}
		catch ( ParameterNotFoundException e ) {
			return globalInstance.getMap(key);
		}
	}

	public Map getMap ( String key, Map defValue ) {
		try {
			return getMap(key);
		}
		catch ( Exception e ) {
			return defValue;
		}
	}

	public List getList ( String key ) throws ParameterNotFoundException {
		try {
			return localInstance.getList(key);
		}
		catch ( ParameterNotFoundException e ) {
			return globalInstance.getList(key);
		}
	}

	public List getList ( String key, List defValue ) {
		try {
			return getList(key);
		}
		catch ( Exception e ) {
			return defValue;
		}
	}

}
