/*
 * Declares local per-path lock acquire and release, plus doRelease and shutdown.
 */
package dfs.dfsservice;

public interface LockCache {

    public void acquire(String path);

    public void release(String path);

    public void doRelease();

    public void stop();
}
