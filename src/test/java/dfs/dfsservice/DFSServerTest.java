/*
 * Each test starts an extent server, a lock server and a DFS server that uses both, all on a fresh
 * block of ports, and checks the DFS service three ways: through the text client, through the RMI
 * connector and by direct calls. The client is driven by swapping System.in and System.out for
 * in-memory streams, and each command's outcome is read back from the "... OK" or "... FAILED"
 * markers it prints. Several DFS servers built over the same extent and lock servers are expected
 * to see each other's writes, and the data must outlive them.
 */
package dfs.dfsservice;

import static org.junit.Assert.*;

import dfs.client.Client;
import dfs.extentservice.ExtentConnector;
import dfs.extentservice.ExtentServer;
import dfs.lockservice.LockConnector;
import dfs.lockservice.LockServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DFSServerTest {

    /**
     * Static so that it carries over between tests; each setup adds 10, so every test gets its own
     * block: port+1 extents, port+2 locks, port+3 the main DFS server, port+4 and port+5 for extra
     * DFS servers (15311 to 15315 for the first test run).
     */
    private static int port = 15300;
    private ExtentServer extentServer;
    private LockServer lockServer;
    private DFSServer server;

    @Before
    public void start() throws Exception {
        port += 10;
        extentServer = new ExtentServer(port + 1, Files.createTempDirectory("extents").toString());
        lockServer = new LockServer(port + 2);
        server = start(port + 3);
    }

    /**
     * Any number of DFS servers made here share this test's extent and lock services, which is
     * what lets one server read another's files.
     */
    private DFSServer start(int dfsPort) throws Exception {
        return new DFSServer(dfsPort, lookup(port + 1, ExtentConnector.SERVICE_NAME),
                lookup(port + 2, LockConnector.SERVICE_NAME));
    }

    @SuppressWarnings("unchecked")
    private static <T> T lookup(int port, String name) throws Exception {
        return (T)LocateRegistry.getRegistry("localhost", port).lookup(name);
    }

    /**
     * The DFS server goes down before the lock and extent servers it looked up.
     */
    @After
    public void stop() throws Exception {
        server.stop();
        lockServer.stop();
        extentServer.stop();
    }

    @Test(timeout = 20000)
    public void clientCommands() throws Exception {
        Path local = Files.createTempDirectory("local");
        Files.write(local.resolve("a.txt"), "hello".getBytes());
        Files.createDirectory(local.resolve("sub"));
        // The trailing empty string makes the joined input end with a newline after "quit";
        // "help", "quit" and "lcd" to a bad path aside, each command prints one marker.
        String output = run(lookup(port + 3, DFSConnector.SERVICE_NAME), "lcd " + local, "mkdir docs",
                "mkdir nope/x", "cd docs", "put a.txt", "put missing.txt", "dir", "cd /nowhere", "cd ..", "rmdir docs",
                "lcd sub", "get /docs/a.txt", "get nothing.txt", "ldir", "delete docs/a.txt", "rmdir docs", "dir",
                "help", "quit", "");
        StringBuilder results = new StringBuilder();
        // Collects every marker in output order, so the expected string at the next assertion
        // pairs with the commands by position.
        Matcher result = Pattern.compile("\\.\\.\\. (OK|FAILED)").matcher(output);
        while(result.find()) results.append(result.group(1)).append(" ");
        // Traced: "mkdir nope/x" fails for lack of a parent, "put missing.txt" for lack of the
        // local file, "cd /nowhere" for lack of the directory, the first "rmdir docs" because docs
        // still holds a.txt, and "get nothing.txt" because there is no such remote file; the
        // second "rmdir docs" succeeds after the delete.
        assertEquals("OK OK FAILED OK OK FAILED OK FAILED OK FAILED OK OK FAILED OK OK OK OK ", results.toString());
        assertTrue(output.contains("/docs/ ... OK\na.txt\n"));
        assertEquals("hello", Files.readString(local.resolve("sub/a.txt")));
        assertTrue(output.contains("Listing remote directory / ... OK\n--- empty ---\n"));
        assertTrue(output.contains("quit   - Exit DFS\n"));
    }

    @Test(timeout = 20000)
    public void clientKeepsItsDirectoriesWhenCallsFail() throws Exception {
        // The connector is looked up before the server stops, so every remote call the client
        // makes fails.
        DFSServer other = start(port + 4);
        DFSConnector connector = lookup(port + 4, DFSConnector.SERVICE_NAME);
        other.stop();
        Path local = Files.createTempDirectory("local");
        Files.write(local.resolve("a.txt"), "hello".getBytes());
        String output = run(connector, "lcd " + local, "cd docs", "dir sub", "put a.txt", "quit", "");
        // The last prompt still shows the local folder and the remote root, so the failed "cd
        // docs" and "put" left both current directories as they were.
        assertTrue(output.endsWith("service!\nDFS:" + local + "/:/> Disconnected.\n"));
    }

    /**
     * Feeds the lines as one newline-joined input and captures everything the client prints;
     * System.out is put back even if execute throws.
     */
    private static String run(DFSConnector connector, String... lines) {
        PrintStream out = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes()));
        System.setOut(new PrintStream(output, true));
        try {
            new Client(connector).execute();
        } finally {
            System.setOut(out);
        }
        return output.toString();
    }

    @Test(timeout = 20000)
    public void serversShareFiles() throws Exception {
        // Writes through either server must be visible through the other at once, in both
        // directions.
        DFSServer other = start(port + 4);
        DFSConnector first = lookup(port + 3, DFSConnector.SERVICE_NAME);
        DFSConnector second = lookup(port + 4, DFSConnector.SERVICE_NAME);
        assertTrue(first.put("/f", "one".getBytes()));
        assertEquals("one", new String(second.get("/f")));
        assertTrue(second.put("/f", "two".getBytes()));
        assertEquals("two", new String(first.get("/f")));
        other.stop();
        server.stop();
        // A third server, started after both earlier ones stopped, must still find "/f" with its
        // last content, so the data lives in the extent server; reassigning the field lets the
        // cleanup stop this one.
        server = start(port + 5);
        assertEquals("two", new String(server.get("/f")));
        assertEquals(List.of("f"), server.dir("/"));
    }

    @Test(timeout = 20000)
    public void filesAndDirectoriesKeepTheirNames() throws Exception {
        // Directory names end in "/" and file names do not; once a name is taken as one kind,
        // using it as the other is refused, dir on a file gives null, empty and root names are
        // refused, a second put to a file overwrites it, and directories are listed with their
        // slash.
        assertTrue(server.mkdir("/d/"));
        assertTrue(server.put("/f", "x".getBytes()));
        assertFalse(server.put("/d", "x".getBytes()));
        assertFalse(server.mkdir("/f/"));
        assertNull(server.dir("/f/"));
        assertFalse(server.delete("/d"));
        assertFalse(server.delete(""));
        assertFalse(server.rmdir("/"));
        assertTrue(server.put("/f", "y".getBytes()));
        assertEquals(List.of("d/", "f"), server.dir("/"));
    }
}
