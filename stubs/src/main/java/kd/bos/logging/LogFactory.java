// Stand-in for the host platform's kd.bos.logging.LogFactory: loggers that print to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String message) {
            System.err.println("[" + level + "] " + name + ": " + message);
        }

        @Override
        public void info(String message) {
            print("INFO", message);
        }

        @Override
        public void error(String message) {
            print("ERROR", message);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t));
            t.printStackTrace();
        }

        @Override
        public void error(String message, Throwable t) {
            print("ERROR", message);
            if (t != null) {
                t.printStackTrace();
            }
        }

        @Override
        public void error(String message, Object... args) {
            // "{}" placeholders take the arguments in turn; a trailing Throwable is printed.
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(message);
            int argIndex = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            print("ERROR", sb.toString());
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }
    }
}
