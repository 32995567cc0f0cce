/*
 * Declares the remote callbacks a lock cache offers over RMI: revoke takes a lock id, and retry
 * also takes a sequence number.
 */
package dfs.dfsservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LockCacheConnector extends Remote{

    public static final String SERVICE_NAME = "LockCacheService";

    public void revoke(String id) throws RemoteException;

    public void retry(String id, long seqnum) throws RemoteException;
}
