package jp.co.welrono.i3.task.job;

/**
 * Manages the jobs of the application. It is created when the request
 * broker servlet starts.<p>
 *
 * This is a singleton class.
 */
public class JobManager {

	private static JobManager instance = null;

	private JobManager() {
	}

	public static synchronized JobManager getInstance() {
		if ( instance == null ) {
			instance = new JobManager();
		}
		return instance;
	}
}
