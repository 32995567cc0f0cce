/*
 * Connects a command-line client to a remote DFS service: main takes a registry host and port,
 * looks up the DFSConnector bound under its service name in that RMI registry, and hands the stub
 * to a Client whose execute loop runs until the user quits.
 */
package dfs;

import dfs.client.Client;
import dfs.dfsservice.DFSConnector;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public class DFS {

    private DFS() {}

    public static void main(String[] args) {
        System.out.println("DFS v0.7\n");
        // Exactly two arguments, host then port; a non-numeric port ends in the
        // NumberFormatException branch.
        if(args.length == 2) {
            try {
                DFSConnector dfsServer = (DFSConnector)LocateRegistry.getRegistry(args[0], Integer.parseInt(args[1])).
                        lookup(DFSConnector.SERVICE_NAME);
                System.out.println("Connected to service DFSService at " + args[0] + ":" + args[1] + ".");
                Client client = new Client(dfsServer);
                client.execute();
            } catch (NumberFormatException e) {
                System.out.println("Error: Wrong argument format!");
            } catch (NotBoundException | RemoteException e) {
                System.out.println("Error: Cannot connect to service DFSService at " + args[0] + ":" + args[1] + "!");
            }
        } else System.out.println("Error: Wrong arguments!");
    }
}
