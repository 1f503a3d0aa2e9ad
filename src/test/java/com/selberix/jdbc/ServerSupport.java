/*
 * Base for the driver tests. All test classes share one server, started the first time the class
 * loads. Each test gets a fresh connection before it runs, closes it afterwards, and logs in with
 * the user and password the server was started with.
 */
package com.selberix.jdbc;

import com.selberix.stub.StubServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Starts the stand-in server once and gives each test a connection to its class's own namespace. */
abstract class ServerSupport {

    /**
     * Static, so every subclass shares this one instance and the server starts only once per JVM.
     */
    static final StubServer SERVER = start();

    Connection connection;

    private static StubServer start() {
        try {
            return StubServer.start(0, "_SYSTEM", "SYS");
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception. A start failure therefore
            // surfaces as an error while the class initializes, and every test in the class fails.
            throw new UncheckedIOException(e);
        }
    }

    Connection connect(String password) throws SQLException {
        // The path is the runtime subclass's simple name, such as StatementTest. Tables created by
        // one test class therefore never collide with another class's tables. The port comes from
        // getPort rather than the 0 passed at start.
        String url = "jdbc:selberix://localhost:" + SERVER.getPort() + "/" + getClass().getSimpleName();
        return DriverManager.getConnection(url, "_SYSTEM", password);
    }

    @BeforeEach
    void open() throws SQLException {
        connection = connect("SYS");
    }

    @AfterEach
    void close() throws SQLException {
        // Tests that open extra connections through connect must close those themselves; only this
        // field's connection is closed here.
        connection.close();
    }
}
