package dfs.dfsservice;

import dfs.lockservice.LockConnector;
import dfs.task.RepeatedTask;
import dfs.task.Task;

import java.io.UncheckedIOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The DFS server's lock cache: the server's threads take turns on each lock, and the lock service
 * is asked only for a lock that the server doesn't hold. A revoked lock is given back by the
 * releaser once no thread holds it, after its extent is flushed.
 */
public class DFSLockCache implements LockCache, LockCacheConnector {

    private final String clt;
    private final LockConnector lockServer;
    private final ExtentCache extentCache;
    // held: got from the lock service; busy: held or being got by a thread of this server
    private final Set<String> held = new HashSet<>();
    private final Set<String> busy = new HashSet<>();
    private final Set<String> revoked = new LinkedHashSet<>();
    // the sequence number that a thread waits to be retried with, per lock
    private final Map<String, Long> waiting = new HashMap<>();
    private long seqnum = 0;
    private final Task releaser = new RepeatedTask(this::doRelease, 0);

    public DFSLockCache(String clt, LockConnector lockServer, ExtentCache extentCache) {
        this.clt = clt;
        this.lockServer = lockServer;
        this.extentCache = extentCache;
        releaser.start();
    }

    @Override
    public void acquire(String path) {
        // A revoked lock is waited out too, so it is given back before another thread of this
        // server takes it.
        synchronized(this) {
            while(busy.contains(path) || revoked.contains(path)) pause();
            busy.add(path);
            // The lock is already held from the lock service, so no call is needed and the cached
            // extent stays valid.
            if(held.contains(path)) return;
        }
        // ask returns false once the lock service has passed the lock on with retry. Asking again
        // then returns true, since this server is the holder.
        try {
            while(!ask(path));
        } catch (RemoteException e) {
            release(path);
            throw new UncheckedIOException(e);
        }
        synchronized(this) {
            held.add(path);
        }
        // The extent may have changed elsewhere while the lock was not held, so the cached copy is
        // dropped.
        extentCache.update(path);
    }

    /**
     * Asks the lock service for the lock with a new sequence number; on false, returns once the
     * lock service retries with that number.
     */
    private boolean ask(String path) throws RemoteException {
        long seqnum;
        synchronized(this) {
            seqnum = ++this.seqnum;
            // Registered before the remote call, because the retry can arrive before acquire
            // returns.
            waiting.put(path, seqnum);
        }
        boolean acquired = lockServer.acquire(path, clt, seqnum);
        // Waits only when refused, until retry removes the entry for this sequence number.
        synchronized(this) {
            while(!acquired && waiting.containsKey(path)) pause();
            waiting.remove(path);
        }
        return acquired;
    }

    @Override
    public synchronized void release(String path) {
        busy.remove(path);
        notifyAll();
    }

    @Override
    public synchronized void revoke(String id) {
        if(held.contains(id) || busy.contains(id)) {
            revoked.add(id);
            notifyAll();
        }
    }

    @Override
    public synchronized void retry(String id, long seqnum) {
        // Only a retry with the latest sequence number for the lock wakes the thread; an older one
        // is ignored.
        if(Long.valueOf(seqnum).equals(waiting.get(id))) {
            waiting.remove(id);
            notifyAll();
        }
    }

    @Override
    public void doRelease() {
        String path;
        synchronized(this) {
            // The first lock in order of revocation that no thread here holds.
            path = revoked.stream().filter(revokedPath -> !busy.contains(revokedPath)).findFirst().orElse(null);
            if(path == null) {
                pause();
                return;
            }
        }
        giveBack(path);
    }

    private void giveBack(String path) {
        try {
            boolean holds;
            synchronized(this) {
                holds = held.contains(path);
            }
            if(holds) {
                // Flushed before the lock goes back, so the next holder reads the written extent.
                extentCache.flush(path);
                lockServer.release(path, clt);
            }
        } catch (RemoteException | UncheckedIOException e) {}
        // Also reached when the flush or release failed: the lock is forgotten here and waiting
        // threads wake.
        synchronized(this) {
            held.remove(path);
            revoked.remove(path);
            notifyAll();
        }
    }

    @Override
    public void stop() {
        releaser.stop();
        List<String> paths;
        synchronized(this) {
            // At stop every held lock counts as revoked, so each is flushed and given back.
            revoked.addAll(held);
            paths = new ArrayList<>(revoked);
        }
        for(String path : paths) giveBack(path);
    }

    private void pause() {
        try {
            wait();
        } catch (InterruptedException e) {}
    }
}
