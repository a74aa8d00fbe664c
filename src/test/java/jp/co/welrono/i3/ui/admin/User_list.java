/*
 * Answers "users" with the caller property a calling screen set, or null when it is called
 * directly.
 */
package jp.co.welrono.i3.ui.admin;

import jp.co.welrono.i3.ui.RunData;
import jp.co.welrono.i3.ui.Screen;

public class User_list extends Screen {
	protected String doBuild( RunData data ) {
		return "users " + data.getProperty("caller");
	}
}
