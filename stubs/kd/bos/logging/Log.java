// Stand-in for the platform's logger: "{}" takes the next argument, a last Throwable argument is logged with its trace.
package kd.bos.logging;

public interface Log {
    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable e);
}
