package com.calvodex.ads.fw.util;

import com.adventnet.persistence.Persistence;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Enumeration;

public class CommonUtil {

    private static Persistence persistence;

    /**
     * The program's one persistence, on the JDBC URL of the setting ads.db.url (an in-memory H2 database by default).
     * On first use it runs every module's schema.sql, which creates the tables that are absent.
     */
    public static synchronized Persistence getPersistence() throws Exception {
        if (persistence == null) {
            Connection connection = DriverManager.getConnection(System.getProperty("ads.db.url", "jdbc:h2:mem:ads"));
            Enumeration<URL> schemas = CommonUtil.class.getClassLoader().getResources("schema.sql");
            while (schemas.hasMoreElements()) {
                try (InputStream in = schemas.nextElement().openStream(); Statement statement = connection.createStatement()) {
                    statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            persistence = new Persistence(connection);
        }
        return persistence;
    }
}
