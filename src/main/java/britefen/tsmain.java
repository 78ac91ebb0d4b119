/*
 * Bukkit plugin entry point that loads the TeamSpeak query library, connects to the TeamSpeak
 * server and prepares the MySQL tables before starting the bot. onEnable runs in a fixed order:
 * defaults are loaded, the shared instance is set, the library jar is extracted and added to the
 * classloader, and the command and chat listener are registered. After that, the single cached
 * TS3Api is opened and handed to connect.connection. A missing library or an SQL error disables
 * the plugin and stops the startup.
 */
package britefen;

import com.github.theholywaffle.teamspeak3.TS3Api;
import com.github.theholywaffle.teamspeak3.TS3Config;
import com.github.theholywaffle.teamspeak3.TS3Query;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class tsmain extends JavaPlugin {

    /**
     * Set in onEnable and read through getInstance by the rest of the plugin for config access and
     * scheduling.
     */
    public static tsmain instance;

    public void onEnable() {
        System.out.println("[BriteFen]This is the liteversion");
        loadConfig();
        // Must be set before connecting runs, because connecting reads its settings through
        // getInstance.
        instance = this;
        try {
            ////Libraries
            File[] libs = new File[]{new File(getDataFolder(), "teamspeak3-api.jar")};
            // Extraction runs only when the jar is not already in the data folder, so later starts
            // reuse the copy. The second loop checks again and stops the startup if extraction
            // left no file behind.
            for (File lib : libs) {
                if (!lib.exists()) {
                    JarUtils.extractFromJar(lib.getName(), lib.getAbsolutePath());
                }
            }
            for (File lib : libs) {
                if (!lib.exists()) {
                    getLogger().warning("There was a critical error loading My plugin! Could not find lib: " + lib.getName());
                    Bukkit.getServer().getPluginManager().disablePlugin(this);
                    return;
                }
                // Adds the jar to this plugin's classloader so the TeamSpeak classes can be loaded
                // from this point on.
                addClassPath(JarUtils.getJarUrl(lib));
            }
        } catch (final Exception e) {
            e.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        getCommand("teamspeak").setExecutor(new Commands());
        Bukkit.getPluginManager().registerEvents(new ChatListener(), this);

        TS3Api api = connecting();
        // Both tables use IF NOT EXISTS, so restarts keep existing data; McTsDaten is keyed by
        // Player and TsActionPoints by UUID.
        try (Statement s = SQL.sqlconnecting().createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS McTsDaten (Player VARCHAR (128), UUID VARCHAR (128), verified TEXT, PRIMARY KEY (Player));");
            s.execute("CREATE TABLE IF NOT EXISTS TsActionPoints (UUID VARCHAR (128), tsactivipoints INTEGER, verified TEXT, databaseid INTEGER, mcname VARCHAR (128), PRIMARY KEY (UUID));");
        } catch (SQLException e) {
            e.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        connect.connection(api);

    }

    private void addClassPath(URL url) throws IOException {
        // Adds url by reflection on URLClassLoader's protected addURL. Errors from the reflective
        // call are rethrown as an IOException, and onEnable's catch disables the plugin on that or
        // on a failed cast here.
        URLClassLoader loader = (URLClassLoader) getClass().getClassLoader();
        try {
            Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(loader, url);
        } catch (final Throwable t) {
            t.printStackTrace();
            throw new IOException("Error adding " + url + " to plugin classloader");
        }
    }

    @Override
    public void onDisable() {
        // connecting returns the cached api, opening a connection first if none exists, and quit
        // then closes it.
        connecting().quit();
    }
    /**
     * Cached connection shared by every caller of connecting; nothing in this class resets it to
     * null.
     */
    private static TS3Api api = null;

    public static TS3Api connecting() {
        // Only the first call connects. It applies the query settings, connects to the configured
        // host and query port, logs in, selects the virtual server by the configured port and sets
        // the bot nickname; later calls return the same api.
        if (api == null) {
            TS3Config config = new TS3Config();
            TS3Query query = new TS3Query(config);
            config.setDebugLevel(Level.OFF);
            config.setFloodRate(TS3Query.FloodRate.DEFAULT);
            config.setCommandTimeout(10000);
            api = query.getApi();
            config.setHost(getInstance().getConfig().getString("Config.teamspeak.server.ip"));
            config.setQueryPort(getInstance().getConfig().getInt("Config.teamspeak.server.queryport"));
            query.connect();
            api.login(getInstance().getConfig().getString("Config.teamspeak.server.queryname"), getInstance().getConfig().getString("Config.teamspeak.server.querrypassword"));
            api.selectVirtualServerByPort(getInstance().getConfig().getInt("Config.teamspeak.server.port"));
            api.setNickname(getInstance().getConfig().getString("Config.teamspeak.server.botname"));
        }
        return api;
    }

    public void loadConfig() {
        this.getConfig().addDefault("Config.teamspeak.server.ip", "127.0.0.1");
        this.getConfig().addDefault("Config.teamspeak.server.port", 9987);
        this.getConfig().addDefault("Config.teamspeak.server.queryport", 10011);
        this.getConfig().addDefault("Config.teamspeak.server.queryname", "ServerAdmin");
        this.getConfig().addDefault("Config.teamspeak.server.querrypassword", "Password");
        this.getConfig().addDefault("Config.teamspeak.server.botchannel", "Bot-Channel");
        this.getConfig().addDefault("Config.teamspeak.server.joinmessage", "Welcome on the server [b]%player%[/b] please use [color=red]/ts verify[/color] to get your rank.");
        this.getConfig().addDefault("Config.teamspeak.server.botname", "ServerBot");
        this.getConfig().addDefault("Config.teamspeak.server.groupid", 0);


        this.getConfig().addDefault("Config.MySQL.general.DBUsername", "localhost");
        this.getConfig().addDefault("Config.MySQL.general.DBPassword", "Password");
        this.getConfig().addDefault("Config.MySQL.general.DBHost", "localhost");
        this.getConfig().addDefault("Config.MySQL.general.DBName", "localhost");
        this.getConfig().addDefault("Config.MySQL.general.DBPort", "3306");

        // copyDefaults with saveConfig writes any missing keys into the config file and keeps
        // values already set. For example, a changed groupid stays as set, while a deleted one
        // comes back as 0.
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    public static tsmain getInstance() {
        return instance;
    }

}
