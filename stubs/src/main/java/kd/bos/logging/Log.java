// Stand-in for the host platform's logger: writes to stderr, filling "{}" placeholders.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Always true in this stub, so info messages are never skipped, whereas a real logger answers
     * by the level configured for it.
     */
    public boolean isInfoEnabled() {
        return true;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), new Object[] {e});
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder out = new StringBuilder(String.valueOf(msg));
        Throwable thrown = null;
        for (Object arg : args) {
            int at = out.indexOf("{}");
            if (at >= 0) {
                out.replace(at, at + 2, String.valueOf(arg));
            } else if (arg instanceof Throwable) {
                thrown = (Throwable) arg;
            } else {
                out.append(' ').append(arg);
            }
        }
        System.err.println(level + " " + name + " - " + out);
        if (thrown != null && !"INFO".equals(level)) {
            thrown.printStackTrace();
        }
    }
}
