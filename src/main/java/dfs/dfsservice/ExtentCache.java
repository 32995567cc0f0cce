/*
 * Declares a local byte-array cache keyed by string, with per-path update and flush.
 */
package dfs.dfsservice;

public interface ExtentCache {

    public byte[] get(String id);

    public boolean put(String id, byte[] buf);

    public void update(String path);

    public void flush(String path);
}
