package jp.co.welrono.i3.auth;

/**
 * The user of a session, kept in the session by
 * <code>RunData.setUser</code> after a valid logon.
 */
public class User {
}
