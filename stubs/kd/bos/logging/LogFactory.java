package kd.bos.logging;

import java.util.Arrays;

/**
 * Stand-in for the platform: loggers that print to standard error.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                print("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                print("ERROR", message, args);
            }

            private void print(String level, String message, Object... args) {
                StringBuilder text = new StringBuilder(String.valueOf(message));
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0 && !(arg instanceof Throwable)) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                System.err.println(level + " " + type.getSimpleName() + " " + text);
                Arrays.stream(args).filter(Throwable.class::isInstance).forEach(t -> ((Throwable) t).printStackTrace());
            }
        };
    }
}
