package dfs;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The RMI registry that a server creates at its port, with the remote objects that it exports and
 * binds there; a service of another server is looked up by its address "host:port".
 */
public class ServiceRegistry {

    private final Registry registry;
    private final Map<String, Remote> services;
    private final Set<Remote> objects;

    /**
     * Exports every service and binds it under its name; when the registry can't be created,
     * nothing stays exported.
     */
    public ServiceRegistry(int port, Map<String, Remote> services) throws RemoteException {
        this.services = services;
        objects = new HashSet<>(services.values());
        try {
            // The services are exported before the registry exists, so a failure at either step
            // reaches the catch below and they are unexported again.
            for(Remote service : objects) UnicastRemoteObject.exportObject(service, 0);
            registry = LocateRegistry.createRegistry(port);
            for(Map.Entry<String, Remote> service : services.entrySet())
                registry.rebind(service.getKey(), service.getValue());
        } catch (RemoteException e) {
            // An object that was never exported is skipped, because its NoSuchObjectException is
            // ignored.
            unexport(objects);
            throw e;
        }
    }

    /**
     * Unbinds every name and unexports the services and the registry, so that nothing keeps the
     * process running.
     */
    public void stop() {
        for(String name : services.keySet()) {
            try {
                registry.unbind(name);
            } catch (RemoteException | NotBoundException e) {}
        }
        // The registry made by createRegistry is itself an exported remote object. Unexporting it
        // too lets the process end.
        objects.add(registry);
        unexport(objects);
    }

    private static void unexport(Set<Remote> objects) {
        for(Remote object : objects) {
            try {
                // Forced, so it unexports even while calls are still running.
                UnicastRemoteObject.unexportObject(object, true);
            } catch (NoSuchObjectException e) {}
        }
    }

    /**
     * The address "host:port" under which this machine's server at port is reached.
     */
    public static String address(int port) throws RemoteException {
        try {
            return InetAddress.getLocalHost().getHostName() + ":" + port;
        } catch (UnknownHostException e) {
            throw new RemoteException("Unknown local host", e);
        }
    }

    /**
     * The cast to T isn't checked here. A wrong type fails only where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Remote> T lookup(String address, String name) throws RemoteException,
            NotBoundException {
        // The host is everything before the last colon and the port everything after it:
        // "node1:1099" gives host "node1" and port 1099.
        int colon = address.lastIndexOf(':');
        return (T)LocateRegistry.getRegistry(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1))).lookup(name);
    }
}
