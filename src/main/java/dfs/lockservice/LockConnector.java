/*
 * Declares the remote lock service over RMI, with a stop call for shutting it down.
 */
package dfs.lockservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LockConnector extends Remote{

    public static final String SERVICE_NAME = "LockService";

    /**
     * Takes the lock id, a client string and a sequence number, and returns a boolean; release
     * takes only the id and the client.
     */
    public boolean acquire(String id, String clt, long seqnum) throws RemoteException;

    public void release(String id, String clt) throws RemoteException;

    public void stop() throws RemoteException;
}
