package dfs.lockservice;

import dfs.ServiceRegistry;
import dfs.dfsservice.LockCacheConnector;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lock server: each lock has one holder and a line of waiting clients, each with its latest
 * sequence number; holders are asked to give a lock back with revoke, and the next in line is told
 * with retry that it holds the lock. Callbacks go out from a thread of their own, in order.
 */
public class LockServer implements LockConnector {

    private final Map<String, String> holders = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Long>> waiting = new HashMap<>();
    /**
     * One thread sends every revoke and retry in the order queued, outside this server's monitor.
     */
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor();
    private final ServiceRegistry registry;

    public LockServer(int port) throws RemoteException {
        try {
            registry = new ServiceRegistry(port, Map.of(SERVICE_NAME, this));
        } catch (RemoteException e) {
            callbacks.shutdown();
            throw e;
        }
        System.out.println("Service LockService started at port " + port + ".");
    }

    @Override
    public synchronized boolean acquire(String id, String clt, long seqnum) {
        // A free lock goes to the caller, and its holder asking again also gets true.
        String holder = holders.putIfAbsent(id, clt);
        if(holder == null || holder.equals(clt)) return true;
        // A client asking again keeps its place in line with its newest sequence number.
        waiting.computeIfAbsent(id, line -> new LinkedHashMap<>()).put(clt, seqnum);
        // The holder is asked to give the lock back again on every refused request.
        revoke(id, holder);
        return false;
    }

    @Override
    public synchronized void release(String id, String clt) {
        // A release by anyone but the holder is ignored.
        if(!clt.equals(holders.get(id))) return;
        LinkedHashMap<String, Long> line = waiting.get(id);
        if(line == null) {
            holders.remove(id);
            return;
        }
        Iterator<Map.Entry<String, Long>> first = line.entrySet().iterator();
        Map.Entry<String, Long> next = first.next();
        first.remove();
        // The lock passes straight to the first in line, which is told with the sequence number of
        // its last request.
        holders.put(id, next.getKey());
        callbacks.execute(() -> {
            try {
                lockCache(next.getKey()).retry(id, next.getValue());
            } catch (Exception e) {}
        });
        // When others still wait, the new holder is asked at once to give the lock back. That
        // revoke is queued after the retry, so it arrives second.
        if(line.isEmpty()) waiting.remove(id);
        else revoke(id, next.getKey());
    }

    private void revoke(String id, String holder) {
        callbacks.execute(() -> {
            try {
                lockCache(holder).revoke(id);
            } catch (Exception e) {}
        });
    }

    private static LockCacheConnector lockCache(String clt) throws Exception {
        return ServiceRegistry.lookup(clt, LockCacheConnector.SERVICE_NAME);
    }

    @Override
    public void stop() {
        registry.stop();
        callbacks.shutdown();
        System.out.println("Service LockService stopped.");
    }
}
