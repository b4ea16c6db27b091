// Stand-in server (not part of the API): tasks run as the host lets ticks pass, all on one thread.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks in scheduling order only as tick advances a counter.
 */
public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(StandInServer server) { this.server = server; }

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long nextRun;
        boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.owner = owner; this.runnable = runnable; this.period = period;
            nextRun = currentTick + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
    }

    /**
     * Scheduling for a disabled plug-in is allowed here, though a real server throws.
     */
    private BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, delay, period);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period); }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.owner == plugin) t.cancelled = true;
    }

    /** Lets ticks pass, running each task that falls due in the order it was scheduled. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (Task t : new ArrayList<>(tasks)) {
                if (t.cancelled || t.nextRun != currentTick) continue;
                // A period of zero runs once here, while a real server repeats it every tick.
                if (t.period > 0) t.nextRun += t.period; else t.cancelled = true;
                try { t.runnable.run(); } catch (RuntimeException e) { server.print("Task " + t.id + " of " + t.owner.getName() + " failed: " + e); }
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }
}
