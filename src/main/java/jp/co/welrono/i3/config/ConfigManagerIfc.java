package jp.co.welrono.i3.config;

import java.util.List;
import java.util.Map;

import jp.co.welrono.i3.exception.ParameterNotFoundException;

/**
 * Reads the values of a configuration. The one-argument methods throw
 * <code>ParameterNotFoundException</code> when the key is missing, while
 * the others return the given default value instead.
 */
public interface ConfigManagerIfc {

	public String getString ( String key ) throws ParameterNotFoundException;

	public String getString ( String key, String defValue );

	public int getInt ( String key ) throws ParameterNotFoundException, NumberFormatException;

	public int getInt ( String key, int defValue );

	public boolean getBoolean ( String key ) throws ParameterNotFoundException;

	public boolean getBoolean ( String key, boolean defValue );

	public Map getMap ( String key ) throws ParameterNotFoundException;

	public Map getMap ( String key, Map defValue );

	public List getList ( String key ) throws ParameterNotFoundException;

	public List getList ( String key, List defValue );
}
