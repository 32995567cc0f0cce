package dfs.dfsservice;

import dfs.ServiceRegistry;
import dfs.extentservice.ExtentConnector;
import dfs.lockservice.LockConnector;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * DFS server: files and directories kept as extents, a directory's extent being the names of its
 * entries, one a line, a sub-directory's name ending with "/". Every call holds the locks of the
 * paths that it reads or changes, a parent's first, and works on the extent cache.
 */
public class DFSServer implements DFSConnector {

    private final ExtentCache extentCache;
    private final DFSLockCache lockCache;
    private final ServiceRegistry registry;

    public DFSServer(int port, ExtentConnector extentServer, LockConnector lockServer) throws RemoteException {
        extentCache = new DFSExtentCache(extentServer);
        lockCache = new DFSLockCache(ServiceRegistry.address(port), lockServer, extentCache);
        try {
            registry = new ServiceRegistry(port, Map.of(SERVICE_NAME, this,
                    LockCacheConnector.SERVICE_NAME, lockCache));
        } catch (RemoteException e) {
            // The lock cache's releaser already runs, so it is stopped when binding fails.
            lockCache.stop();
            throw e;
        }
        System.out.println("Service DFSService started at port " + port + ".");
    }

    @Override
    public List<String> dir(String path) throws RemoteException {
        return locked(() -> entries(path), path);
    }

    @Override
    public boolean mkdir(String path) throws RemoteException {
        String parent = parent(path);
        return locked(() -> {
            List<String> entries = entries(parent);
            String name = path.substring(parent.length());
            // A directory's name ends with "/", as in "sub/". It is refused when the parent is
            // missing or an entry "sub/" or a file "sub" exists.
            if(entries == null || entries.contains(name) || entries.contains(name.substring(0, name.length() - 1)))
                return false;
            // An empty extent is a directory without entries.
            extentCache.put(path, new byte[0]);
            return setEntries(parent, entries, name, true);
        }, parent, path);
    }

    @Override
    public boolean rmdir(String path) throws RemoteException {
        // Only an existing, empty directory qualifies. entries gives null for a missing one, and
        // null never equals the empty list.
        return remove(path, () -> List.of().equals(entries(path)));
    }

    @Override
    public byte[] get(String path) throws RemoteException {
        return locked(() -> extentCache.get(path), path);
    }

    @Override
    public boolean put(String path, byte[] content) throws RemoteException {
        String parent = parent(path);
        return locked(() -> {
            List<String> entries = entries(parent);
            String name = path.substring(parent.length());
            // A directory of the same name blocks the file.
            if(entries == null || entries.contains(name + "/")) return false;
            extentCache.put(path, content);
            // An existing file is already listed, so only its content changes.
            return entries.contains(name) || setEntries(parent, entries, name, true);
        }, parent, path);
    }

    @Override
    public boolean delete(String path) throws RemoteException {
        return remove(path, () -> extentCache.get(path) != null);
    }

    /**
     * Removes the extent at path and its entry, when its parent is there and removable holds.
     */
    private boolean remove(String path, Supplier<Boolean> removable) throws RemoteException {
        String parent = parent(path);
        return locked(() -> {
            List<String> entries = entries(parent);
            if(entries == null || !removable.get()) return false;
            // On flush the null copy is written back as a deletion of the extent.
            extentCache.put(path, null);
            return setEntries(parent, entries, path.substring(parent.length()), false);
        }, parent, path);
    }

    @Override
    public void stop() throws RemoteException {
        // The locks are given back, with their extents flushed, before this server's services are
        // unbound.
        lockCache.stop();
        registry.stop();
        System.out.println("Service DFSService stopped.");
    }

    /**
     * Runs body while holding the locks of paths, taken in their order (a path named twice once); a
     * failed call to the extent or lock service is thrown as a RemoteException.
     */
    private <T> T locked(Supplier<T> body, String... paths) throws RemoteException {
        List<String> acquired = new ArrayList<>();
        try {
            for(String path : paths) {
                if(acquired.contains(path)) continue;
                lockCache.acquire(path);
                // Kept newest first, so the finally block releases in reverse order of acquiring.
                acquired.add(0, path);
            }
            return body.get();
        } catch (UncheckedIOException e) {
            // The caches wrap a RemoteException of the extent or lock service in an
            // UncheckedIOException; it is unwrapped here.
            throw (RemoteException)e.getCause();
        } finally {
            // Only the locks actually acquired are released, also when the body or an acquire
            // failed.
            for(String path : acquired) lockCache.release(path);
        }
    }

    /**
     * The directory that holds path: "/docs/" for "/docs/a.txt" and for "/docs/sub/".
     */
    private static String parent(String path) {
        // For "/a" the parent is "/", and for "/" it is the empty string.
        return path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
    }

    private List<String> entries(String directory) {
        byte[] content = extentCache.get(directory);
        if(content == null) return null;
        List<String> entries = new ArrayList<>(Arrays.asList(new String(content, StandardCharsets.UTF_8).split("\n")));
        // Empty content splits into one empty string, which is removed here, so an empty directory
        // gives an empty list.
        entries.remove("");
        return entries;
    }

    private boolean setEntries(String directory, List<String> entries, String name, boolean add) {
        if(add) entries.add(name);
        else entries.remove(name);
        StringBuilder content = new StringBuilder();
        for(String entry : entries) content.append(entry).append("\n");
        return extentCache.put(directory, content.toString().getBytes(StandardCharsets.UTF_8));
    }
}
