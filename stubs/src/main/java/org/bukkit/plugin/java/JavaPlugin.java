// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    public String name;
    public FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public File getDataFolder() {
        return new File("plugins", name);
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public Command getCommand(String name) {
        return Bukkit.commands.get(name);
    }

    /**
     * Returns only the loader-set field; Bukkit loads config.yml and jar defaults here.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    public void saveConfig() {
        config.save();
    }
}
