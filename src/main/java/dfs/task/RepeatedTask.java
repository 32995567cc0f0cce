package dfs.task;

/**
 * Task that runs an action again and again in a thread of its own, with a pause after each run,
 * from start() until stop(); stop() interrupts the action or the pause.
 */
public class RepeatedTask implements Task {

    private final Runnable action;
    private final long pause;
    private volatile Thread thread = null;

    public RepeatedTask(Runnable action, long pause) {
        this.action = action;
        this.pause = pause;
    }

    @Override
    public synchronized void start() {
        if(thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public synchronized void stop() {
        if(thread != null) thread.interrupt();
        thread = null;
    }

    @Override
    public boolean isRunning() {
        return thread != null;
    }

    @Override
    public void run() {
        // Comparing identity rather than testing for null lets start() right after stop() launch a
        // fresh thread, while the old one still exits because the field no longer points at it.
        while(thread == Thread.currentThread()) {
            action.run();
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {}
        }
    }
}
