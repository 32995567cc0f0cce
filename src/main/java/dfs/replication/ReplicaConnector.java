/*
 * Declares the remote replica interface over RMI, generic in request method type M, parameter type
 * P and response value type V; getView returns a pair of view id and member list.
 */
package dfs.replication;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface ReplicaConnector<M, P, V> extends Remote{

    public static final String SERVICE_NAME = "ReplicaService";

    public Map.Entry<Integer, List<String>> getView() throws RemoteException;

    /**
     * Takes a request plus a Viewstamp pairing view id and sequence number, and returns a
     * ReplicaResponse with a boolean result and a value.
     */
    public ReplicaResponse<V> executeRequest(ReplicaRequest<M, P> request, Viewstamp viewstamp)
                throws RemoteException;

    public List<ReplicaRequest<M, P>> getExecutedRequests() throws RemoteException;

    public boolean isRecovered() throws RemoteException;

    public void setNeedsRecover() throws RemoteException;

    public void recovery() throws RemoteException;

    public void stop() throws RemoteException;
}
