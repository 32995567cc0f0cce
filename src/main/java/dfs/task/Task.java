/*
 * Declares a Runnable that can also be started, stopped and asked whether it is running.
 */
package dfs.task;

public interface Task extends Runnable{

    public void start();

    public void stop();

    public boolean isRunning();
}
