/*
 * Runs a short JDBC round trip against the server named by the three arguments (URL, user,
 * password), then builds a class definition with XMLClassGenerator and prints it as a string. The
 * connection is closed by try-with-resources before the generator is used, so the second half does
 * not touch the database.
 */
package com.selberix.example;

import com.selberix.util.XMLClassGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects to a running server, creates a table, inserts rows, queries them and prints them.
 * Arguments: URL, user, password.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2])) {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS city (name VARCHAR(40), population INTEGER)");
            // Emptying the table first keeps reruns from piling up duplicate rows, so each run
            // prints the same two lines.
            statement.executeUpdate("DELETE FROM city");
            statement.executeUpdate("INSERT INTO city VALUES ('Lisbon', 545000)");
            statement.executeUpdate("INSERT INTO city VALUES ('Porto', 232000)");
            // Both rows pass the 100000 filter, and sorting on the second column descending prints
            // Lisbon before Porto.
            ResultSet rows = statement.executeQuery("SELECT name, population FROM city WHERE population > 100000 ORDER BY 2 DESC");
            while (rows.next()) {
                System.out.println(rows.getString("name") + ": " + rows.getInt(2));
            }
        }
        XMLClassGenerator generator = new XMLClassGenerator();
        Object city = generator.createEmptyClass("Demo.City");
        generator.createProperty(city, "Name", "%String");
        System.out.println(generator.saveAsString(city));
    }
}
