/*
 * Declares the remote Paxos acceptor calls over RMI, used to agree on a member list: newN supplies
 * a proposal number, which prepare, accept and decide each take.
 */
package dfs.replication.paxos;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface AcceptorConnector extends Remote{

    public static final String SERVICE_NAME = "PaxosService";

    public int newN() throws RemoteException;

    /**
     * Returns a pair of an integer and a member list.
     */
    public Map.Entry<Integer, List<String>> prepare(int n, int viewId) throws RemoteException;

    public void accept(int n, int viewId, List<String> v) throws RemoteException;

    public void decide(int n, List<String> v) throws RemoteException;

    public void stop() throws RemoteException;
}
