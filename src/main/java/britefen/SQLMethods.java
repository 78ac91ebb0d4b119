/*
 * Reads and writes the McTsDaten table, which pairs a player name with a UUID and a verified flag.
 * The four helpers pass their SQL and parameters to query, which runs them on the shared
 * connection from SQL.sqlconnecting.
 */
package britefen;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.entity.Player;

public class SQLMethods {

    static String SQLInfo(Player player) {
        return query("SELECT verified FROM McTsDaten WHERE Player = ?", player.getName());
    }

    static void SQLUpdate(Player player, String uuid) {
        query("INSERT INTO McTsDaten (Player, UUID, verified) VALUES (?, ?, 'true')", player.getName(), uuid);
    }

    static String SQLSelect(Player player) {
        return query("SELECT UUID FROM McTsDaten WHERE Player = ?", player.getName());
    }

    static void SQLNewupdate(Player player, String olduuid, String newuuid) {
        query("UPDATE McTsDaten SET UUID = ? WHERE Player = ? AND UUID = ?", newuuid, player.getName(), olduuid);
    }

    /**
     * Binds the values in order as string parameters, starting at JDBC index 1. It returns the
     * first column of the first row as text.
     */
    private static String query(String sql, String... values) {
        try (PreparedStatement s = SQL.sqlconnecting().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                s.setString(i + 1, values[i]);
            }
            // execute is true only when the statement gives a result set, so INSERT and UPDATE
            // fall through to "null". A missing row, an SQL NULL (through String.valueOf) and an
            // SQLException also give "null".
            if (s.execute()) {
                ResultSet rs = s.getResultSet();
                return rs.next() ? String.valueOf(rs.getString(1)) : "null";
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "null";
    }
}
