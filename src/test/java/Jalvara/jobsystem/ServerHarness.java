package Jalvara.jobsystem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInServer;

/**
 * Starts the plug-in on the stand-in server in a fresh folder, as the console does, and drives it
 * with console lines; every line the server prints is kept.
 */
public abstract class ServerHarness {
    /**
     * Each test gets a new temporary folder, so files the plug-in writes never carry over between
     * tests.
     */
    @TempDir File folder;
    protected StandInServer server;
    protected Console console;
    protected final List<String> out = new ArrayList<>();

    @BeforeEach
    void startServer() {
        server = new StandInServer(folder, out::add);
        server.start();
        console = new Console(server);
    }

    @AfterEach
    void stopServer() { server.stop(); }

    /** Runs the console lines and gives back what they printed; each line must be one the console reads, and no handler or task may throw. */
    protected String run(String... lines) {
        // Only lines printed after this index belong to this call; earlier output stays in out for
        // the whole test.
        int from = out.size();
        for (String line : lines) console.run(line);
        String printed = out.subList(from, out.size()).stream().collect(Collectors.joining("\n"));
        // The leading newline lets a marker at the very start match too, and (?s) lets .* span
        // lines; "? ", "Could not pass event" and "Task N of " mark an unread line or a throw.
        assertFalse(("\n" + printed).matches("(?s).*\n(\\? |Could not pass event|Task \\d+ of ).*"), () -> "a line was not read, or the plug-in threw:\n" + printed);
        return printed;
    }

    protected JobSystem plugin() { return (JobSystem) server.getPlugin(); }

    protected Jalvara.jobsystem.managers.DataManager.JobPlayer jobPlayer(String name) {
        return plugin().getDataManager().getJobPlayer(server.getOfflinePlayer(name).getUniqueId());
    }

    protected double balance(String name) { return server.economy.getBalance(server.getOfflinePlayer(name)); }

    protected static void assertHas(String printed, String expected) {
        assertTrue(printed.contains(expected), () -> "expected \"" + expected + "\" in:\n" + printed);
    }
}
