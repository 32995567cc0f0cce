/*
 * Starts or stops the DFS server process from the command line. With "start", six arguments give
 * the server's own port and then the host and port of the extent service and of the lock service.
 * The extent service is looked up first and the lock service next, each in its own RMI registry,
 * and a DFSServer is built with both stubs only when both lookups succeed. The server goes into a
 * static field so the INT and TERM handler installed afterwards can stop it. With "stop", the host
 * and port locate a running DFS service, and stop is called on it remotely.
 */
package dfs;

import dfs.dfsservice.DFSConnector;
import dfs.dfsservice.DFSServer;
import dfs.extentservice.ExtentConnector;
import dfs.lockservice.LockConnector;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class DFSService {

    /**
     * Set only after the DFSServer constructor returns, and the signal handlers that read it are
     * registered after that, so they never see null.
     */
    private static DFSServer dfsServer = null;

    private DFSService() {}

    public static void main(String[] args) {
        System.out.println("DSFService v0.7\n");
        try {
            if(args.length == 6 && args[0].equals("start")) {
                ExtentConnector extentServer = null;
                LockConnector lockServer = null;
                try {
                    // A non-numeric port here is not caught by this inner block; it escapes to the
                    // outer NumberFormatException handler.
                    extentServer = (ExtentConnector)LocateRegistry.getRegistry(args[2], Integer.parseInt(args[3])).
                            lookup(ExtentConnector.SERVICE_NAME);
                    System.out.println("Connected to ExtentService at " + args[2] + ":" + args[3] + ".");
                } catch (NotBoundException | RemoteException e) {
                    System.out.println("Error: Cannot connect to service ExtentService at " + args[2] + ":" + args[3] +
                            "!");
                }
                // Each later step runs only when the previous lookup succeeded, so a failed
                // connection ends main after its error message.
                if(extentServer != null) {
                    try {
                        lockServer = (LockConnector)LocateRegistry.getRegistry(args[4], Integer.parseInt(args[5])).
                                lookup(LockConnector.SERVICE_NAME);
                        System.out.println("Connected to LockService at " + args[4] + ":" + args[5] + ".");
                    } catch (NotBoundException | RemoteException e) {
                        System.out.println("Error: Cannot connect to service LockService at " + args[4] + ":" +
                                args[5] + "!");
                    }
                    if(lockServer != null) {
                        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
                        try {
                            // The server's own port, args[1], is parsed only now, so a bad value
                            // there is reported only after both services were reached.
                            dfsServer = new DFSServer(Integer.parseInt(args[1]), extentServer, lockServer);
                            ShutdownHandler shutdownHandler = new ShutdownHandler();
                            // Replaces the JVM's default handling of Ctrl+C and TERM with a call
                            // to stop on the running server.
                            Signal.handle(new Signal("INT"), shutdownHandler);
                            Signal.handle(new Signal("TERM"), shutdownHandler);
                        } catch (RemoteException e) {
                            System.out.println("Error: Cannot start service DFSService at port " + args[1] + "!");
                        }
                    }
                }
            } else if(args.length == 3 && args[0].equals("stop")) {
                try {
                    DFSConnector dfsServer = (DFSConnector)LocateRegistry.getRegistry(args[1], Integer.parseInt(args[2])).
                            lookup(DFSConnector.SERVICE_NAME);
                    dfsServer.stop();
                    System.out.println("Stop command sent to service DFSService at " + args[1] + ":" + args[2] + ".");
                } catch (NotBoundException | RemoteException e) {
                    System.out.println("Error: Cannot connect to service DFSService at " + args[1] + ":" + args[2] +
                            "!");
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
                dfsServer.stop();
            } catch (RemoteException e) {}
        }
    }
}
