/*
 * Keeps each extent as one file in a local folder and serves reads and writes of it over RMI. The
 * constructor creates the folder, makes sure the root extent "/" exists, and only then registers
 * the service. Both get and put are synchronized, so a read never sees a write that is only half
 * done.
 */
package dfs.extentservice;

import dfs.ServiceRegistry;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Extent server: keeps each extent as one file of a local folder, its name the encoded path, and
 * serves them as ExtentService in the RMI registry that it creates at its port.
 */
public class ExtentServer implements ExtentConnector {

    private final Path folder;
    private final ServiceRegistry registry;

    public ExtentServer(int port, String folder) throws RemoteException {
        this.folder = Paths.get(folder);
        try {
            Files.createDirectories(this.folder);
        } catch (IOException e) {
            throw new RemoteException("Cannot create folder " + folder, e);
        }
        // An empty root extent means the root directory lists no entries; without it, looking up
        // "/" would return null.
        if(get("/") == null) put("/", new byte[0]);
        registry = new ServiceRegistry(port, Map.of(SERVICE_NAME, this));
        System.out.println("Service ExtentService started at port " + port + ".");
    }

    private Path file(String path) {
        // URL-encoding turns each slash into an escape, so "/docs/a.txt" maps to the one flat file
        // "%2Fdocs%2Fa.txt".
        return folder.resolve(URLEncoder.encode(path, StandardCharsets.UTF_8));
    }

    @Override
    public synchronized byte[] get(String path) {
        try {
            return Files.readAllBytes(file(path));
        } catch (IOException e) {
            // Any read failure, including a missing file, comes back as null, which callers treat
            // as a missing extent.
            return null;
        }
    }

    @Override
    public synchronized boolean put(String path, byte[] buf) {
        try {
            // A null buffer means removal, and deleteIfExists makes removing an absent extent
            // still return true.
            if(buf == null) Files.deleteIfExists(file(path));
            else Files.write(file(path), buf);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void stop() {
        registry.stop();
        System.out.println("Service ExtentService stopped.");
    }
}
