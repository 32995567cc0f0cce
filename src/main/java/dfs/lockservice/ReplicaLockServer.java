package dfs.lockservice;

import dfs.replication.Replica;
import dfs.replication.ReplicaRequest;

import java.rmi.RemoteException;

/**
 * A replica of the lock service: each lock request that reaches it goes through the group's
 * primary and is executed, in the same order, on the LockService of every member.
 */
public class ReplicaLockServer implements LockConnector {

    private final Replica<String, Object[], Boolean> replica;

    public ReplicaLockServer(int port, LockConnector lockServer, String master, int number) throws RemoteException {
        replica = new Replica<>(port, master, number, SERVICE_NAME, this) {
            @Override
            protected Boolean execute(String method, Object[] parameters) throws RemoteException {
                // Every method but "acquire" is taken as release. The sequence number travels
                // boxed as a Long.
                if(method.equals("acquire"))
                    return lockServer.acquire((String)parameters[0], (String)parameters[1], (Long)parameters[2]);
                lockServer.release((String)parameters[0], (String)parameters[1]);
                // Release has no result, so null.
                return null;
            }
        };
        System.out.println("Service ReplicaService started at port " + port + ".");
    }

    @Override
    public boolean acquire(String id, String clt, long seqnum) {
        // Blocks until the primary has executed the request, then returns the primary's result.
        return replica.submit(new ReplicaRequest<>("acquire", new Object[] {id, clt, seqnum}));
    }

    @Override
    public void release(String id, String clt) {
        replica.submit(new ReplicaRequest<>("release", new Object[] {id, clt}));
    }

    @Override
    public void stop() throws RemoteException {
        replica.stop();
    }
}
