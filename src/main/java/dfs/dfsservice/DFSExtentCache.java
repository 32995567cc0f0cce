package dfs.dfsservice;

import dfs.extentservice.ExtentConnector;

import java.io.UncheckedIOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The DFS server's extent cache: copies read from the extent service (null for a missing extent)
 * and changed locally, written back on flush. A failed call to the extent service is thrown as an
 * UncheckedIOException.
 */
public class DFSExtentCache implements ExtentCache {

    private final ExtentConnector extentServer;
    private final Map<String, byte[]> copies = new HashMap<>();
    private final Set<String> changed = new HashSet<>();

    public DFSExtentCache(ExtentConnector extentServer) {
        this.extentServer = extentServer;
    }

    @Override
    public synchronized byte[] get(String id) {
        try {
            // This tests containsKey, not null, so a missing extent cached as null isn't fetched
            // again.
            if(!copies.containsKey(id)) copies.put(id, extentServer.get(id));
            return copies.get(id);
        } catch (RemoteException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized boolean put(String id, byte[] buf) {
        copies.put(id, buf);
        changed.add(id);
        return true;
    }

    @Override
    public synchronized void update(String path) {
        // Drops the copy together with any unsaved change, so the next get reads the extent
        // service.
        copies.remove(path);
        changed.remove(path);
    }

    @Override
    public synchronized void flush(String path) {
        try {
            // Only a changed copy is written back. A null copy makes the extent server delete the
            // extent.
            if(changed.contains(path)) extentServer.put(path, copies.get(path));
            // The copy is dropped after writing back, so a later get reads the extent service
            // again.
            update(path);
        } catch (RemoteException e) {
            throw new UncheckedIOException(e);
        }
    }
}
