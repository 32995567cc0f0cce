/*
 * Declares the remote extent store over RMI: get and put byte contents by path, with put returning
 * a boolean, plus a stop call.
 */
package dfs.extentservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ExtentConnector extends Remote {

    public static final String SERVICE_NAME = "ExtentService";

    public byte[] get(String path) throws RemoteException;

    public boolean put(String path, byte[] buf) throws RemoteException;

    public void stop() throws RemoteException;
}
