// Stand-in for the host platform's kd.bos.logging.Log: a logger writing to stderr.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    void error(String message, Object... args);
}
