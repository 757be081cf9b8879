package welroren.secsignersigg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to the standard error stream. A line is written when its level is at most the
 * logger's level: 10 error, 20 warning, 30 notice, 40 info, 50 debug.
 */
public class Logger {

    public static final int ERROR = 10;
    public static final int WARNING = 20;
    public static final int NOTICE = 30;
    public static final int INFO = 40;
    public static final int DEBUG = 50;

    /**
     * Read once when the class loads. Without the property the level is INFO, so DEBUG lines are
     * dropped unless it is 50 or more.
     */
    private static final Logger INSTANCE = new Logger(Integer.getInteger("welroren.log.level", INFO));

    private final int level;


    private Logger(int level) {
        this.level = level;
    }


    public static Logger getInstance() {
        return INSTANCE;
    }


    public int getLevel() {
        return level;
    }


    public static void error(String message) {
        INSTANCE.write(ERROR, "ERROR", message);
    }


    public static void warn(String message) {
        INSTANCE.write(WARNING, "WARNING", message);
    }


    /**
     * Same as warn.
     */
    public static void warning(String message) {
        warn(message);
    }


    public static void notice(String message) {
        INSTANCE.write(NOTICE, "NOTICE", message);
    }


    public static void info(String message) {
        INSTANCE.write(INFO, "INFO", message);
    }


    public static void debug(String message) {
        INSTANCE.write(DEBUG, "DEBUG", message);
    }


    /**
     * Logs the throwable with its stack trace at the error level.
     */
    public static void logException(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        // The whole stack trace goes out as one message and can span many lines.
        INSTANCE.write(ERROR, "ERROR", trace.toString());
    }


    /**
     * Logs a failure message with the throwable's text at the warning level.
     */
    public static void logFailure(Throwable t, String message) {
        // Only the throwable's toString is written, without a stack trace.
        INSTANCE.write(WARNING, "WARNING", message + ": " + t);
    }


    private void write(int messageLevel, String label, String message) {
        // Lower numbers are more severe, so level ERROR writes only errors.
        if (messageLevel <= level) {
            // A new format each call, since SimpleDateFormat instances are not thread-safe.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            System.err.println(time + " " + label + " " + message);
        }
    }
}
