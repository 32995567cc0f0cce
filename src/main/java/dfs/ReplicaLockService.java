/*
 * Starts or stops a replicated lock server. "start" takes a port, the lock service's host and
 * port, and two further values. It first looks up the plain lock service in its RMI registry and,
 * only if that works, builds a ReplicaLockServer on the port around that stub, then routes INT and
 * TERM to its stop method. "stop" with a host and port finds the running service under
 * ReplicaConnector's service name, not LockConnector's, and stops it remotely.
 */
package dfs;

import dfs.lockservice.LockConnector;
import dfs.lockservice.ReplicaLockServer;
import dfs.replication.ReplicaConnector;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class ReplicaLockService {

    /**
     * Assigned only after construction succeeds; the handlers that read it are registered
     * afterwards.
     */
    private static ReplicaLockServer replicaLockServer = null;

    private ReplicaLockService() {}

    public static void main(String[] args) {
        System.out.println("ReplicaLockService v0.7\n");
        try {
            if(args.length == 6 && args[0].equals("start")) {
                LockConnector lockServer = null;
                try {
                    lockServer = (LockConnector)LocateRegistry.getRegistry(args[2], Integer.parseInt(args[3])).
                            lookup(LockConnector.SERVICE_NAME);
                } catch (RemoteException | NotBoundException e) {
                    System.out.println("Error: Cannot connect to service LockService at " + args[2] + ":" + args[3] +
                            "!");
                }
                // A failed lookup leaves lockServer null, so no shutdown hook is added and no
                // server is built.
                if(lockServer != null) {
                    Runtime.getRuntime().addShutdownHook(new ShutdownHook());
                    try {
                        replicaLockServer = new ReplicaLockServer(Integer.parseInt(args[1]),
                                lockServer,
                                args[4].equalsIgnoreCase("nomaster") ? null : args[4],
                                Integer.parseInt(args[5]));
                        ShutdownHandler shutdownHandler = new ShutdownHandler();
                        Signal.handle(new Signal("INT"), shutdownHandler);
                        Signal.handle(new Signal("TERM"), shutdownHandler);
                    } catch (RemoteException e) {
                        System.out.println("Error: Cannot start replicated service ReplicaService at port " +
                                args[1] + "!");
                    }
                }
            } else if(args.length == 3 && args[0].equals("stop")) {
                try {
                    ReplicaConnector lockServer = (ReplicaConnector)LocateRegistry.getRegistry(args[1],
                            Integer.parseInt(args[2])).lookup(ReplicaConnector.SERVICE_NAME);
                    lockServer.stop();
                    System.out.println("Stop command sent to replicated service ReplicaService at " +
                            args[1] + ":" + args[2] + ".");
                } catch (NotBoundException | RemoteException e) {
                    System.out.println("Error: Cannot connect to replicated service ReplicaService at " + args[1] +
                            ":" + args[2] + "!");
                }
            } else System.out.println("Error: Wrong arguments!");
        } catch (NumberFormatException e) {
            System.out.println("Error: Wrong argument format!");
        }
    }

    public static class ShutdownHook extends Thread {

        @Override
        public void run() {}
    }

    public static class ShutdownHandler implements SignalHandler {

        @Override
        public void handle(Signal signal) {
            try {
                // This stop declares RemoteException, which is ignored here so the signal handler
                // never throws.
                replicaLockServer.stop();
            } catch (RemoteException e) {}
        }
    }
}
