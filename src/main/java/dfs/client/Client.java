/*
 * Runs an interactive shell that browses a local directory tree and a remote DFS tree side by side
 * and copies files between them through a DFSConnector. Each working directory is kept as a list
 * of path segments. doCD and doLCD resolve absolute or relative text against those lists, and
 * getRemotePath and getLocalPath render them back to strings that always end with a separator.
 * Most commands reuse the resolvers to turn their argument into a full path, call the server or
 * the local file system, and then restore the previous directory.
 */
package dfs.client;

import dfs.dfsservice.DFSConnector;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class Client {

    private DFSConnector dfsServer;
    /**
     * Segments of the local working directory, without separators; an empty list is the root, "/"
     * or the root of windowsDrive on Windows.
     */
    private List<String> localPath;
    /**
     * Segments of the remote working directory; an empty list renders as "/".
     */
    private List<String> remotePath;
    /**
     * Chosen once from os.name; it switches getLocalPath to backslashes with a drive prefix and
     * lets doLCD read a drive letter.
     */
    private boolean windows;
    /**
     * Stays '\0' until doLCD resolves a path that begins with a letter and a colon.
     */
    private char windowsDrive;

    public Client(DFSConnector dfsServer) {
        this.dfsServer = dfsServer;
        localPath = new LinkedList<>();
        remotePath = new LinkedList<>();
        windows = System.getProperty("os.name").contains("Windows");
        windowsDrive = '\0';
    }

    /**
     * Reads one command per line until quit or end of input and prints OK or FAILED for each; a
     * RemoteException from any server call is reported and does not end the loop.
     */
    public void execute() {
        String insBegin = "DFS:";
        String insEnd = "> ";
        String homeDir = System.getProperty("user.dir");
        // Resolving user.dir first fills localPath, and the drive on Windows, before the first
        // prompt is built; "/" then puts the remote side at its root.
        doLCD(homeDir);
        String rootDir = "/";
        doCD(rootDir);
        Scanner scanner = new Scanner(System.in);
        boolean quit = false;
        while(!quit) {
            // The prompt shows both directories, e.g. "DFS:/home/u/:/docs/> " for local /home/u
            // and remote /docs.
            System.out.print(insBegin + getLocalPath() + ":" + getRemotePath() + insEnd);
            // End of input quits like "quit".
            String input = scanner.hasNextLine() ? scanner.nextLine().trim() : "quit";
            // Bare commands get a default argument so the prefix checks below, which need a
            // trailing space, still match: "cd" goes to the remote root, "lcd" to the starting
            // local directory, and "dir" and "ldir" list the current one.
            switch (input) {
                case "cd":
                    input = "cd " + rootDir;
                    break;
                case "lcd":
                    input = "lcd " + homeDir;
                    break;
                case "dir":
                    input = "dir .";
                    break;
                case "ldir":
                    input = "ldir .";
                    break;
            }
            // Snapshot taken before dispatch because commands move the working directories
            // temporarily, and a RemoteException would skip their own restore step.
            String lastLocalPath = getLocalPath();
            String lastRemotePath = getRemotePath();
            try {
                // Uses startsWith, so any input beginning with "help" shows this list.
                if(input.startsWith("help")) {
                    System.out.println("cd     - Change remote directory");
                    System.out.println("lcd    - Change local directory");
                    System.out.println("dir    - List remote directory");
                    System.out.println("ldir   - List local directory");
                    System.out.println("mkdir  - Create remote directory");
                    System.out.println("rmdir  - Delete remote directory");
                    System.out.println("get    - Download remote file");
                    System.out.println("put    - Upload local file");
                    System.out.println("delete - Delete remote file");
                    System.out.println("quit   - Exit DFS");
                    System.out.println("help   - This help information");
                } else if(input.equals("quit")) quit = true;
                else if (input.startsWith("cd ")) {
                    String cmdArg = input.substring(3).trim();
                    String oldRemotePath = getRemotePath();
                    doCD(cmdArg);
                    // A non-null listing is the only test that the remote directory exists; on
                    // null the old path is restored.
                    if (dfsServer.dir(getRemotePath()) != null) {
                        System.out.println("Changing remote directory " + getRemotePath() + " ... OK");
                    } else {
                        System.out.println("Changing remote directory " + getRemotePath() + " ... FAILED");
                        doCD(oldRemotePath);
                    }
                } else if (input.startsWith("lcd ")) {
                    String cmdArg = input.substring(4).trim();
                    String oldLocalPath = getLocalPath();
                    doLCD(cmdArg);
                    if (Files.isDirectory(Paths.get(getLocalPath())))
                        System.out.println("Changing local directory " + getLocalPath() + " ... OK");
                    else {
                        System.out.println("Changing local directory " + getLocalPath() + " ... FAILED");
                        doLCD(oldLocalPath);
                    }
                } else if (input.startsWith("dir ")) {
                    String cmdArg = input.substring(4).trim();
                    String oldRemotePath = getRemotePath();
                    doCD(cmdArg);
                    List<String> files = dfsServer.dir(getRemotePath());
                    if (files != null) {
                        System.out.println("Listing remote directory " + getRemotePath() + " ... OK");
                        if(files.isEmpty()) System.out.println("--- empty ---");
                        else {
                            Collections.sort(files);
                            for(String file : files) System.out.println(file);
                        }
                    } else System.out.println("Listing remote directory " + getRemotePath() + " ... FAILED");
                    doCD(oldRemotePath);
                } else if (input.startsWith("ldir ")) {
                    String cmdArg = input.substring(5).trim();
                    String oldLocalPath = getLocalPath();
                    doLCD(cmdArg);
                    try (DirectoryStream<Path> localDir = Files.newDirectoryStream(Paths.get(getLocalPath()))) {
                        List<String> files = new LinkedList<>();
                        for (Path file : localDir) {
                            // Directories get a trailing "/" so they stand apart from files after
                            // sorting.
                            if(Files.isDirectory(file)) files.add(file.getFileName().toString() + "/");
                            else files.add(file.getFileName().toString());
                        }
                        System.out.println("Listing local directory " + getLocalPath() + " ... OK");
                        if(files.isEmpty()) System.out.println("--- empty ---");
                        else {
                            Collections.sort(files);
                            for(String file : files) System.out.println(file);
                        }
                    } catch (IOException e) {
                        System.out.println("Listing local directory " + getLocalPath() + " ... FAILED");
                    }
                    doLCD(oldLocalPath);
                } else if (input.startsWith("mkdir ")) {
                    String cmdArg = input.substring(6).trim();
                    String oldRemotePath = getRemotePath();
                    doCD(cmdArg);
                    // The argument is resolved like cd, so from /docs/ "mkdir x" sends "/docs/x/"
                    // with its trailing slash.
                    if (dfsServer.mkdir(getRemotePath()))
                        System.out.println("Creating remote directory " + getRemotePath() + " ... OK");
                    else System.out.println("Creating remote directory " + getRemotePath() + " ... FAILED");
                    doCD(oldRemotePath);
                } else if (input.startsWith("rmdir ")) {
                    String cmdArg = input.substring(6).trim();
                    String oldRemotePath = getRemotePath();
                    doCD(cmdArg);
                    if (dfsServer.rmdir(getRemotePath()))
                        System.out.println("Deleting remote directory " + getRemotePath() + " ... OK");
                    else System.out.println("Deleting remote directory " + getRemotePath() + " ... FAILED");
                    doCD(oldRemotePath);
                } else if (input.startsWith("get ")) {
                    String cmdArg = input.substring(4).trim();
                    String oldRemotePath = getRemotePath();
                    doCD(cmdArg);
                    // the resolved path ends with '/', strip it to get the file path
                    String remoteFile = getRemotePath().substring(0, getRemotePath().lastIndexOf('/'));
                    // The local name is the last remote segment appended to the local path: "get
                    // ../a.txt" from /docs/sub/ fetches "/docs/a.txt" into the local directory as
                    // "a.txt".
                    String localFile = getLocalPath() + remoteFile.substring(remoteFile.lastIndexOf('/') + 1);
                    byte[] fileContent = dfsServer.get(remoteFile);
                    try {
                        // A null reply from the server ends in the same FAILED message as a local
                        // write error.
                        if(fileContent == null) throw new IOException();
                        Files.write(Paths.get(localFile),
                                fileContent,
                                StandardOpenOption.CREATE,
                                StandardOpenOption.TRUNCATE_EXISTING,
                                StandardOpenOption.WRITE);
                        System.out.println("Downloading remote file " + remoteFile +
                                " to local file " + localFile + " ... OK");
                    } catch (IOException e) {
                        System.out.println("Downloading remote file " + remoteFile +
                                " to local file " + localFile + " ... FAILED");
                    }
                    doCD(oldRemotePath);
                } else if (input.startsWith("put ")) {
                    String cmdArg = input.substring(4).trim();
                    String oldLocalPath = getLocalPath();
                    // Only the local side is moved here, so the upload lands in the current remote
                    // directory under the local file's name.
                    doLCD(cmdArg);
                    // getLocalPath ends with a separator, so cutting at the last one yields the
                    // file path: on Linux "/tmp/a.txt/" becomes "/tmp/a.txt", and remoteFile
                    // becomes the remote path plus "a.txt".
                    String localFile = windows ? getLocalPath().substring(0, getLocalPath().lastIndexOf('\\')) :
                            getLocalPath().substring(0, getLocalPath().lastIndexOf('/'));
                    String remoteFile = windows ? getRemotePath() + localFile.substring(localFile.lastIndexOf('\\') + 1) :
                            getRemotePath() + localFile.substring(localFile.lastIndexOf('/') + 1);
                    byte[] fileContent;
                    try {
                        fileContent = Files.readAllBytes(Paths.get(localFile));
                    } catch (IOException e) {
                        fileContent = null;
                    }
                    // Short-circuits, so put is never called when the local file could not be
                    // read.
                    if(fileContent == null || !dfsServer.put(remoteFile, fileContent))
                        System.out.println("Uploading local file " + localFile +
                                " to remote file " + remoteFile + " ... FAILED");
                    else System.out.println("Uploading local file " + localFile +
                            " to remote file " + remoteFile + " ... OK");
                    doLCD(oldLocalPath);
                } else if (input.startsWith("delete ")) {
                    String cmdArg = input.substring(7).trim();
                    String oldRemotePath = getRemotePath();
                    doCD(cmdArg);
                    // Drops the trailing slash that getRemotePath always adds, as get does.
                    String remoteFile = getRemotePath().substring(0, getRemotePath().lastIndexOf('/'));
                    if (dfsServer.delete(remoteFile))
                        System.out.println("Deleting remote file " + remoteFile + " ... OK");
                    else System.out.println("Deleting remote file " + remoteFile + " ... FAILED");
                    doCD(oldRemotePath);
                } else System.out.println("Unknown command!");
            } catch (RemoteException e) {
                System.out.println("Error: Cannot connect to the service!");
                // A failed call leaves both directories as they were.
                doLCD(lastLocalPath);
                doCD(lastRemotePath);
            }
        }
        System.out.println("Disconnected.");
        scanner.close();
    }

    private String getLocalPath() {
        StringBuilder path = new StringBuilder("/");
        for(String pathElem : localPath) path.append(pathElem).append("/");
        // On Windows, "/a/b/" with drive C renders as "C:\a\b\".
        if(windows) {
            path = new StringBuilder(windowsDrive + ":" + path.toString().replace('/', '\\'));
        }
        return path.toString();
    }

    private String getRemotePath() {
        StringBuilder path = new StringBuilder("/");
        for(String pathElem : remotePath) path.append(pathElem).append("/");
        return path.toString();
    }

    /**
     * Applies a path to remotePath segment by segment: a leading "/" restarts from the root, ".."
     * drops the last segment and does nothing at the root, and empty or "." segments are skipped.
     * From /a/b/, "../c/./d" leads to /a/c/d/; backslashes count as separators.
     */
    private void doCD(String path) {
        path = path.replace('\\', '/');
        if(path.startsWith("/")) {
            remotePath.clear();
            path = path.substring(1);
        }
        String parts[] = path.split("/");
        for(String part : parts) {
            if(part.equals("..")) {
                if(remotePath.size() > 0) remotePath.remove(remotePath.size() - 1);
            } else if(!part.equals("") && !part.equals(".")) remotePath.add(part);
        }
    }

    private void doLCD(String path) {
        path = path.replace('\\', '/');
        // A letter-colon prefix sets windowsDrive, upper-cased, and is removed. A bare "d:"
        // becomes "/", the root of D, while "d:x" keeps the current segments and appends x.
        if(windows && path.length() >= 2 && path.charAt(1) == ':') {
            windowsDrive = Character.toUpperCase(path.charAt(0));
            path = path.substring(2);
            if(path.equals("")) path = "/";
        }
        if(path.startsWith("/")) {
            localPath.clear();
            path = path.substring(1);
        }
        String parts[] = path.split("/");
        for(String part : parts) {
            if(part.equals("..")) {
                // Same segment rules as doCD, applied to localPath.
                if(localPath.size() > 0) localPath.remove(localPath.size() - 1);
            } else if(!part.equals("") && !part.equals(".")) localPath.add(part);
        }
    }
}
