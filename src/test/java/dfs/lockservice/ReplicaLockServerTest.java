/*
 * Wraps each of three lock servers in a replica and checks that locks taken through any member
 * hold in every backing lock server, including one that joined after a lock was taken. The first
 * replica is started with no master address and the others join it; stopping that primary must
 * leave a view of the two survivors in their joining order, with locks intact. The second test
 * calls a replica's Paxos acceptor directly to check its promise and accept rules per instance
 * number.
 */
package dfs.lockservice;

import static org.junit.Assert.*;

import dfs.ServiceRegistry;
import dfs.replication.ReplicaConnector;
import dfs.replication.paxos.AcceptorConnector;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import org.junit.Test;

public class ReplicaLockServerTest {

    @SuppressWarnings("unchecked")
    private static <T> T lookup(int port, String name) throws Exception {
        return (T)LocateRegistry.getRegistry("localhost", port).lookup(name);
    }

    @Test(timeout = 60000)
    public void groupKeepsLocksWhenPrimaryStops() throws Exception {
        LockServer[] lockServers = {new LockServer(15401), new LockServer(15402), new LockServer(15403)};
        String master = ServiceRegistry.address(15411);
        // Kept in no variable; it is stopped later through its ReplicaConnector.
        new ReplicaLockServer(15411, lookup(15401, LockConnector.SERVICE_NAME), null, 1);
        ReplicaLockServer second = new ReplicaLockServer(15412, lookup(15402, LockConnector.SERVICE_NAME), master, 2);
        LockConnector viaSecond = lookup(15412, LockConnector.SERVICE_NAME);
        assertTrue(viaSecond.acquire("/x", "localhost:1", 1));
        ReplicaLockServer third = new ReplicaLockServer(15413, lookup(15403, LockConnector.SERVICE_NAME), master, 3);
        LockConnector viaThird = lookup(15413, LockConnector.SERVICE_NAME);
        assertTrue(viaThird.acquire("/y", "localhost:2", 1));
        ReplicaConnector<?, ?, ?> primary = lookup(15411, ReplicaConnector.SERVICE_NAME);
        primary.stop();
        ReplicaConnector<?, ?, ?> member = lookup(15412, ReplicaConnector.SERVICE_NAME);
        while(member.getView().getValue().size() != 2) Thread.sleep(100);
        assertEquals(List.of(ServiceRegistry.address(15412), ServiceRegistry.address(15413)),
                member.getView().getValue());
        // "/x" was taken through the second replica before the third joined, yet both backing lock
        // servers refuse it to a new client, and the third replica refuses it to another one too.
        assertFalse(lockServers[1].acquire("/x", "localhost:3", 1));
        assertFalse(lockServers[2].acquire("/x", "localhost:3", 1));
        assertFalse(viaThird.acquire("/x", "localhost:2", 2));
        second.stop();
        third.stop();
        for(LockServer lockServer : lockServers) lockServer.stop();
    }

    @Test(timeout = 20000)
    public void acceptorKeepsItsPromises() throws Exception {
        LockServer lockServer = new LockServer(15421);
        ReplicaLockServer replica = new ReplicaLockServer(15422, lookup(15421, LockConnector.SERVICE_NAME), null, 7);
        AcceptorConnector acceptor = lookup(15422, AcceptorConnector.SERVICE_NAME);
        int n = acceptor.newN();
        // Proposal numbers end in the replica id, so n % 1000 is 7 here, and adding 1000 gives a
        // higher number from the same replica.
        assertEquals(7, n % 1000);
        // A prepare returns the last accepted value for that instance; instance 1 already holds
        // the starting view, just this replica.
        assertEquals(List.of(ServiceRegistry.address(15422)), acceptor.prepare(n, 1).getValue());
        assertNull(acceptor.prepare(n + 1000, 2).getValue());
        // After promising n+1000 on instance 2, a prepare with the lower n gets null and an accept
        // with n throws.
        assertNull(acceptor.prepare(n, 2));
        assertThrows(RemoteException.class, () -> acceptor.accept(n, 2, List.of("localhost:1")));
        acceptor.accept(n + 1000, 2, List.of("localhost:1"));
        // A higher prepare on instance 2 now returns the value accepted under n+1000, and later
        // numbers from newN must exceed any seen.
        assertEquals(List.of("localhost:1"), acceptor.prepare(n + 2000, 2).getValue());
        assertTrue(acceptor.newN() > n + 2000);
        replica.stop();
        lockServer.stop();
    }
}
