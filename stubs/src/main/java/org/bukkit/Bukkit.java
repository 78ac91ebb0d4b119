// Stand-in for a Minecraft server with the Bukkit API: enables plugins/*.jar, reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Bukkit {

    private static final Bukkit server = new Bukkit();
    public static final Map<String, Command> commands = new HashMap<>();
    private static final Map<String, Player> players = new HashMap<>();
    private static final List<JavaPlugin> enabled = new ArrayList<>();
    private static final List<Listener> listeners = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()});
            Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).newInstance();
            plugin.name = (String) yml.get("name");
            plugin.config = new FileConfiguration(new File(plugin.getDataFolder(), "config.yml"));
            ((Map<String, Map<String, List<String>>>) yml.get("commands")).forEach((name, properties) -> {
                commands.put(name, new Command());
                properties.get("aliases").forEach(alias -> commands.put(alias, commands.get(name)));
            });
            enabled.add(plugin);
            plugin.onEnable();
            System.out.println("[Server] Enabled " + plugin.name);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            String[] words = line.split(" ", 2);
            try {
                if (words[0].equals("join")) {
                    players.put(words[1], new Player(words[1]));
                } else if (!players.containsKey(words[0])) {
                    System.out.println("? " + line);
                } else if (words[1].startsWith("/")) {
                    String[] parts = words[1].substring(1).split(" ");
                    Command command = commands.get(parts[0]);
                    command.executor.onCommand(players.get(words[0]), command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                } else {
                    for (Listener listener : listeners) {
                        for (Method method : listener.getClass().getMethods()) {
                            if (method.isAnnotationPresent(EventHandler.class)) {
                                // Calls every @EventHandler method with a chat event, unlike
                                // Bukkit, which matches each handler's event parameter type.
                                method.invoke(listener, new AsyncPlayerChatEvent(players.get(words[0]), words[1]));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        new ArrayList<>(enabled).forEach(server::disablePlugin);
        System.exit(0);
    }

    public static Bukkit getServer() {
        return server;
    }

    public static Bukkit getPluginManager() {
        return server;
    }

    public static Bukkit getScheduler() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /**
     * Fixed at 20, unlike Bukkit, which reports the server's configured limit.
     */
    public static int getMaxPlayers() {
        return 20;
    }

    /**
     * Ignores the plugin, unlike Bukkit, which unregisters a plugin's listeners when it is
     * disabled.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public synchronized void disablePlugin(JavaPlugin plugin) {
        if (enabled.remove(plugin)) {
            plugin.onDisable();
        }
    }

    /**
     * Starts a new thread and returns nothing, unlike Bukkit's scheduler, which returns a
     * BukkitTask.
     */
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        new Thread(task).start();
    }
}
