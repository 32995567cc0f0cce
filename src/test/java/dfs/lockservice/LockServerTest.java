/*
 * Checks the lock server both through real client lock caches and through recording stubs that
 * stand in for clients. Each client exposes a LockCacheConnector in its own registry, and the lock
 * server calls back by address to ask a holder to give a lock up ("revoke") or to tell a waiter to
 * try again ("retry" with a sequence number). The first test shows two caches taking turns on one
 * lock; the second fixes the exact order of callbacks for three clients queued on the same lock.
 */
package dfs.lockservice;

import static org.junit.Assert.*;

import dfs.ServiceRegistry;
import dfs.dfsservice.DFSExtentCache;
import dfs.dfsservice.DFSLockCache;
import dfs.dfsservice.LockCacheConnector;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class LockServerTest {

    /** Records the callbacks that reach a client. */
    static class Recorder implements LockCacheConnector {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        public void revoke(String id) {
            calls.add("revoke " + id);
        }

        public void retry(String id, long seqnum) {
            calls.add("retry " + id + " " + seqnum);
        }
    }

    @Test(timeout = 20000)
    public void lockCachesTakeTurns() throws Exception {
        LockServer server = new LockServer(15201);
        LockConnector locks = (LockConnector)LocateRegistry.getRegistry("localhost", 15201).
                lookup(LockConnector.SERVICE_NAME);
        DFSLockCache first = new DFSLockCache(ServiceRegistry.address(15211), locks, new DFSExtentCache(null));
        DFSLockCache second = new DFSLockCache(ServiceRegistry.address(15212), locks, new DFSExtentCache(null));
        ServiceRegistry firstRegistry = new ServiceRegistry(15211, Map.of(LockCacheConnector.SERVICE_NAME, first));
        ServiceRegistry secondRegistry = new ServiceRegistry(15212, Map.of(LockCacheConnector.SERVICE_NAME, second));
        first.acquire("/x");
        Thread other = new Thread(() -> {
            second.acquire("/x");
            second.release("/x");
        });
        other.start();
        other.join(500);
        assertTrue(other.isAlive());
        first.release("/x");
        other.join();
        first.acquire("/x");
        first.release("/x");
        first.stop();
        second.stop();
        firstRegistry.stop();
        secondRegistry.stop();
        server.stop();
    }

    @Test(timeout = 20000)
    public void waitersGetTheLockInLine() throws Exception {
        LockServer server = new LockServer(15202);
        Recorder a = new Recorder(), b = new Recorder(), c = new Recorder();
        List<ServiceRegistry> registries = new ArrayList<>();
        for(Recorder recorder : List.of(a, b, c)) {
            registries.add(new ServiceRegistry(15221 + registries.size(),
                    Map.of(LockCacheConnector.SERVICE_NAME, recorder)));
        }
        // The holder may ask again (seq 2) and is granted; each refused request from another
        // client (seqs 3, 4, 5) sends the holder a revoke, which is why a sees three.
        assertTrue(server.acquire("/x", "localhost:15221", 1));
        assertTrue(server.acquire("/x", "localhost:15221", 2));
        assertFalse(server.acquire("/x", "localhost:15222", 3));
        assertFalse(server.acquire("/x", "localhost:15222", 4));
        assertFalse(server.acquire("/x", "localhost:15223", 5));
        // Releases come in a mixed order, including from clients that are only waiting; the
        // asserted callbacks below are the outcome this ordering must give.
        server.release("/x", "localhost:15223");
        server.release("/x", "localhost:15221");
        server.release("/x", "localhost:15222");
        server.release("/x", "localhost:15223");
        assertTrue(server.acquire("/x", "localhost:15222", 6));
        while(a.calls.size() + b.calls.size() + c.calls.size() < 6) Thread.sleep(50);
        assertEquals(List.of("revoke /x", "revoke /x", "revoke /x"), a.calls);
        // A retry carries the sequence number of the client's latest refused request, 4 for b
        // rather than 3.
        assertEquals(List.of("retry /x 4", "revoke /x"), b.calls);
        assertEquals(List.of("retry /x 5"), c.calls);
        for(ServiceRegistry registry : registries) registry.stop();
        server.stop();
    }
}
