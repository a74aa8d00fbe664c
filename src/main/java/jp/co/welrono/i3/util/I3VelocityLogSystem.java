package jp.co.welrono.i3.util;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

/**
 * Passes the messages of the Velocity engine to log4j, each at the
 * priority that matches its Velocity level.
 */
public class I3VelocityLogSystem implements LogSystem   {

    static Category log = Category.getInstance (I3VelocityLogSystem.class.getName ());

    public void init (RuntimeServices rs)   {}

    public void logVelocityMessage (int level, String message)   {
        Priority priority = Priority.DEBUG;
        if (level == INFO_ID)   {
            priority = Priority.INFO;
        }
        else if (level == WARN_ID)   {
            priority = Priority.WARN;
        }
        else if (level == ERROR_ID)   {
            priority = Priority.ERROR;
        }
        log.log (priority, message);
    }
}
