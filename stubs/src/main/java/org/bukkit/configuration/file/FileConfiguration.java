// Stand-in for the Bukkit API; config.yml is kept flat.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Path file;
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();

    public FileConfiguration(File file) {
        this.file = file.toPath();
        try (Reader in = Files.newBufferedReader(this.file)) {
            values.putAll(new Yaml().load(in));
        } catch (IOException e) {
        }
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public FileConfiguration options() {
        return this;
    }

    public void copyDefaults(boolean copyDefaults) {
        if (copyDefaults) {
            defaults.forEach(values::putIfAbsent);
        }
    }

    public String getString(String path) {
        Object value = values.getOrDefault(path, defaults.get(path));
        return value == null ? null : value.toString();
    }

    /**
     * A missing or non-numeric value throws here, unlike Bukkit, which returns 0.
     */
    public int getInt(String path) {
        return Integer.parseInt(getString(path));
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, new Yaml().dumpAsMap(values).getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
