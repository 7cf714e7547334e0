package opt.log;

import android.util.Log;

/**
 * Stand-in for the logging library opt.log, which no registry serves: hands each line on to
 * android.util.Log.
 */
public class OmLogger {
    public static final OmLogger logger = new OmLogger();

    public void info(String msg) {
        Log.i("OmLogger", msg);
    }

    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
