/*
 * Starts or stops the lock server process. "start" with a port builds a LockServer on that port
 * and redirects INT and TERM to its stop method. "stop" with a host and port looks up the
 * LockConnector bound in that RMI registry and asks it to stop remotely. The start branch needs
 * two arguments and the stop branch three.
 */
package dfs;

import dfs.lockservice.LockConnector;
import dfs.lockservice.LockServer;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class LockService {

    /**
     * Non-null once the LockServer is built; the signal handlers that dereference it are
     * registered only after that assignment.
     */
    private static LockServer lockServer = null;

    private LockService() {}

    public static void main(String[] args) {
        System.out.println("LockService v0.7\n");
        try {
            if(args.length == 2 && args[0].equals("start")) {
                Runtime.getRuntime().addShutdownHook(new ShutdownHook());
                try {
                    lockServer = new LockServer(Integer.parseInt(args[1]));
                    ShutdownHandler shutdownHandler = new ShutdownHandler();
                    // Overrides the JVM's default INT handling, so Ctrl+C calls stop on the lock
                    // server.
                    Signal.handle(new Signal("INT"), shutdownHandler);
                    Signal.handle(new Signal("TERM"), shutdownHandler);
                } catch (RemoteException e) {
                    System.out.println("Error: Cannot start service LockService at port " + args[1] + "!");
                }
            } else if(args.length == 3 && args[0].equals("stop")) {
                try {
                    LockConnector lockServer = (LockConnector)LocateRegistry.getRegistry(args[1], Integer.parseInt(args[2])).
                            lookup(LockConnector.SERVICE_NAME);
                    // Remote call through the registry stub; a RemoteException here is reported as
                    // a connection failure even though the lookup itself succeeded.
                    lockServer.stop();
                    System.out.println("Stop command sent to service LockService at " + args[1] + ":" + args[2] + ".");
                } catch (NotBoundException | RemoteException e) {
                    System.out.println("Error: Cannot connect to service LockService at " + args[1] + ":" + args[2] +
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
            lockServer.stop();
        }
    }
}
