/*
 * Keeps one shared MySQL JDBC connection for the plugin, opened lazily from the
 * Config.MySQL.general settings and opened again when it is found closed.
 */
package britefen;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.configuration.file.FileConfiguration;

public class SQL {

    private static Connection connection;

    /**
     * Synchronized so two concurrent callers can't both open a connection and overwrite the shared
     * field.
     */
    static synchronized Connection sqlconnecting() throws SQLException {
        if (connection == null || connection.isClosed()) {
            FileConfiguration cfg = tsmain.getInstance().getConfig();
            connection = DriverManager.getConnection("jdbc:mysql://" + cfg.getString("Config.MySQL.general.DBHost") + ":" + cfg.getString("Config.MySQL.general.DBPort") + "/" + cfg.getString("Config.MySQL.general.DBName"),
                    cfg.getString("Config.MySQL.general.DBUsername"), cfg.getString("Config.MySQL.general.DBPassword"));
        }
        return connection;
    }
}
