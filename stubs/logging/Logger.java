// Stand-in for the maker's unpublished logging package: the calls jbridge makes, each writing one line to standard error.
package logging;

public class Logger {

    public static void add_log(String message) {
        System.err.println("[" + Thread.currentThread().getName() + "] " + message);
    }

    public static void add_log(Throwable e) {
        add_log(e.toString());
    }

    public static void add_log(String message, Throwable e) {
        add_log(message + ": " + e);
    }

    public static void log_calling_method() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        add_log(caller.getClassName() + "." + caller.getMethodName());
    }
}
