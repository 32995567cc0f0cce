/*
 * Starts or stops the extent server process. "start" with a port and one more argument builds an
 * ExtentServer on that port, passing the third argument through as given, then routes INT and TERM
 * to its stop method. "stop" with a host and port looks up the ExtentConnector in that RMI
 * registry and calls stop remotely. Both modes take three arguments, so args[0] alone picks the
 * branch.
 */
package dfs;

import dfs.extentservice.ExtentConnector;
import dfs.extentservice.ExtentServer;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class ExtentService {

    /**
     * Assigned before the signal handlers are installed, so handle never reads null.
     */
    private static ExtentServer extentServer = null;

    private ExtentService() {}

    public static void main(String[] args) {
        System.out.println("ExtentService v0.7\n");
        try {
            if(args.length == 3 && args[0].equals("start")) {
                Runtime.getRuntime().addShutdownHook(new ShutdownHook());
                try {
                    extentServer = new ExtentServer(Integer.parseInt(args[1]), args[2]);
                    ShutdownHandler shutdownHandler = new ShutdownHandler();
                    Signal.handle(new Signal("INT"), shutdownHandler);
                    Signal.handle(new Signal("TERM"), shutdownHandler);
                } catch (RemoteException e) {
                    System.out.println("Error: Cannot start service ExtentService at port " + args[1] + "!");
                }
            } else if(args.length == 3 && args[0].equals("stop")) {
                try {
                    ExtentConnector extentServer = (ExtentConnector)LocateRegistry.getRegistry(args[1],
                            Integer.parseInt(args[2])).lookup(ExtentConnector.SERVICE_NAME);
                    extentServer.stop();
                    System.out.println("Stop command sent to service ExtentService at " + args[1] + ":" + args[2] +
                            ".");
                } catch (NotBoundException | RemoteException e) {
                    System.out.println("Error: Cannot connect to service ExtentService at " + args[1] + ":" +
                            args[2] + "!");
                }
            } else System.out.println("Error: Wrong arguments!");
        } catch (NumberFormatException e) {
            // Reached for a non-numeric port in either mode, since the inner catches handle only
            // RMI failures.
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
            // Called without a try block, so ExtentServer.stop declares no checked
            // RemoteException, unlike the remote stop used by the stop command.
            extentServer.stop();
        }
    }
}
