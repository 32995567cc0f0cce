/*
 * Declares the remote file-system calls a client makes through Java RMI: list, create and remove
 * directories, read, write and delete files by path, and stop the service; each can throw
 * RemoteException.
 */
package dfs.dfsservice;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface DFSConnector extends Remote{

    public static final String SERVICE_NAME = "DFSService";

    public List<String> dir(String path) throws RemoteException;

    public boolean mkdir(String path) throws RemoteException;

    public boolean rmdir(String path) throws RemoteException;

    public byte[] get(String path) throws RemoteException;

    public boolean put(String path, byte[] content) throws RemoteException;

    public boolean delete(String path) throws RemoteException;

    public void stop() throws RemoteException;
}
