package com.valtelio.megg;

/**
 * A simple console log: info on standard output, warnings and errors on
 * standard error, and debug lines only in verbose mode.
 */
public class Log {

    /** the short name of the class this log speaks for */
    private String name;

    private boolean verbose = false;

    /**
     * Create a log for the given class
     * @param c the class whose lines this log prints
     */
    public Log(Class c) {
        this.name = c.getSimpleName();
    }

    /**
     * Print debug lines from now on
     */
    public void setVerbose() {
        verbose = true;
    }

    public void debug(Object message) {
        if (verbose) {
            System.out.println("[" + name + "] " + message);
        }
    }

    public void info(String message) {
        System.out.println(message);
    }

    public void warn(String message) {
        System.err.println("WARNING: " + message);
    }

    public void error(String message) {
        System.err.println("ERROR: " + message);
    }

    public void error(String message, Throwable t) {
        error(message + ": " + t.getMessage());
    }
}
