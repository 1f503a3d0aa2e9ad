/*
 * Stand-in for the database server that the driver talks to, which cannot be had here. It speaks the
 * driver's wire protocol through the driver's own SysList, one thread per connection, and hands the
 * work to an in-process HSQLDB database per namespace. Not the real server: only what the driver asks
 * of it is answered.
 */
package com.selberix.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer implements Runnable {

    final String user;
    final String password;
    /** Counts the schema changes: a cursor prepared before the last one is forgotten. */
    final AtomicInteger schemaChanges = new AtomicInteger();
    private final ServerSocket serverSocket;

    public StubServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a server on a background thread; port 0 takes a free port. */
    public static StubServer start(int port, String user, String password) throws IOException {
        StubServer server = new StubServer(port, user, password);
        Thread thread = new Thread(server, "stub-server");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Session(this, socket), "stub-session");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // the server socket was closed
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Stand-in server listening on port " + server.getPort() + " for user " + args[1]);
        server.run();
    }
}
