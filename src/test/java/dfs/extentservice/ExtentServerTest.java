/*
 * Runs the extent server over RMI and checks its storage through the connector it registers. Keys
 * are whole paths, so "/a", "/a/" and "/a/b" are three separate extents, a new store already
 * answers "/" with an empty array, and a put of null removes a key. Content put before a stop must
 * be readable from a new server started on the same folder, here one that did not exist before the
 * first start. A second server on a port already in use must fail without disturbing the first.
 */
package dfs.extentservice;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import org.junit.Test;

public class ExtentServerTest {

    private static ExtentConnector lookup(int port) throws Exception {
        return (ExtentConnector)LocateRegistry.getRegistry("localhost", port).lookup(ExtentConnector.SERVICE_NAME);
    }

    @Test
    public void keepsExtentsAcrossRestart() throws Exception {
        String folder = Files.createTempDirectory("extents").resolve("new").toString();
        ExtentServer server = new ExtentServer(15101, folder);
        ExtentConnector extents = lookup(15101);
        assertArrayEquals(new byte[0], extents.get("/"));
        assertTrue(extents.put("/a", "file".getBytes()));
        assertTrue(extents.put("/a/", "dir".getBytes()));
        assertTrue(extents.put("/a/b", "inner".getBytes()));
        assertTrue(extents.put("/gone", "x".getBytes()));
        assertTrue(extents.put("/gone", null));
        assertNull(extents.get("/gone"));
        // Stops the first server through its remote connector, so the restart on another port
        // reads only what is on disk.
        extents.stop();
        server = new ExtentServer(15103, folder);
        extents = lookup(15103);
        assertEquals("file", new String(extents.get("/a")));
        assertEquals("dir", new String(extents.get("/a/")));
        assertEquals("inner", new String(extents.get("/a/b")));
        server.stop();
    }

    @Test
    public void startFailsOnPortInUse() throws Exception {
        Path folder = Files.createTempDirectory("extents");
        ExtentServer server = new ExtentServer(15102, folder.toString());
        // The failed start throws RemoteException and the first server keeps answering on that
        // port.
        assertThrows(RemoteException.class, () -> new ExtentServer(15102, folder.toString()));
        assertArrayEquals(new byte[0], lookup(15102).get("/"));
        server.stop();
    }
}
