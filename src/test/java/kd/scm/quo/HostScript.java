package kd.scm.quo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import kd.bos.runner.HostRunner;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.store.Store;

/** Runs runner commands on a fresh store, as the start command does, and keeps what they printed. */
public final class HostScript {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public final HostRunner runner;

    /** Loads src/test/resources/base.json and then each named data file of that folder. */
    public HostScript(String... dataFiles) {
        // Clears the shared store and the fixed time so each script starts from base.json alone.
        Store.get().clear();
        TimeServiceHelper.setNow(null);
        try {
            // Autoflush keeps bytes.size() up to date after each command, which run relies on.
            runner = new HostRunner(new PrintStream(bytes, true, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch only satisfies the checked exception.
            throw new IllegalStateException(e);
        }
        runner.run("data src/test/resources/base.json");
        for (String file : dataFiles) {
            runner.run("data src/test/resources/" + file);
        }
    }

    /** Runs the commands and returns what they printed. */
    public String run(String commands) {
        // Only output printed after this point is returned. Data loading and earlier commands are
        // left out.
        int from = bytes.size();
        runner.run(commands);
        byte[] all = bytes.toByteArray();
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }
}
