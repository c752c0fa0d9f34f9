// Stand-in for the platform's log factory: loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void debug(String message, Object... args) {
                log(Level.FINE, message, args);
            }

            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            public void warn(String message, Object... args) {
                log(Level.WARNING, message, args);
            }

            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
            }

            private void log(Level level, String message, Object[] args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder sb = new StringBuilder(String.valueOf(message));
                Throwable thrown = null;
                for (int i = 0; i < args.length; i++) {
                    int at = sb.indexOf("{}");
                    if (args[i] instanceof Throwable && i == args.length - 1 && at < 0) {
                        thrown = (Throwable) args[i];
                    } else if (at >= 0) {
                        sb.replace(at, at + 2, String.valueOf(args[i]));
                    } else {
                        sb.append(' ').append(args[i]);
                    }
                }
                logger.log(level, sb.toString(), thrown);
            }
        };
    }
}
