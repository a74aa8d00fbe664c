package jp.co.welrono.i3.license;

/**
 * STAND-IN: the real licence verification can't be had here. This
 * replacement always refuses the licence, so the request broker servlet
 * stops at its start with the message "no_license" and exit status 2.
 */
public class LicenseManager {

	private static LicenseManager instance = null;

	private LicenseManager() {
	}

	public static synchronized LicenseManager getInstance() {
		if ( instance == null ) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/** Always false: no licence is ever valid with this stand-in. */
	public boolean verifyLicense() {
		return false;
	}
}
