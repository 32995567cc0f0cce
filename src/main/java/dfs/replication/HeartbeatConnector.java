/*
 * Declares a remote heartbeat endpoint over RMI that receives a sender id, plus a stop call.
 */
package dfs.replication;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface HeartbeatConnector extends Remote {

    public static final String SERVICE_NAME = "HeartbeatService";

    public void heartbeat(String id) throws RemoteException;

    public void stop() throws RemoteException;
}
