package jp.co.welrono.i3.exception;

/**
 * Thrown by a configuration manager when the requested key is not set.
 */
public class ParameterNotFoundException extends Exception {

	public ParameterNotFoundException(String key) {
		super(key);
	}
}
