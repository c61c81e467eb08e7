// Stand-in for the server API: the base of a plug-in loaded from its jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private final String name;
    private final File dataFolder;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    // plugin.yml is read here, so name and data folder are known while the subclass's fields are
    // initialised.
    protected JavaPlugin() {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> yml = new Yaml().load(in);
            name = (String) yml.get("name");
            Map<String, Object> declared = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
            for (String c : declared.keySet()) commands.put(c, new PluginCommand(c));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataFolder = new File("plugins", name);
    }

    @Override
    public String getName() { return name; }

    public File getDataFolder() { return dataFolder; }

    public Logger getLogger() { return Logger.getLogger(name); }

    // null unless plugin.yml declares the command
    public PluginCommand getCommand(String command) { return commands.get(command); }

    // Copies a resource out of the plug-in's own jar into the data folder
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("The plug-in has no resource " + path);
            if (replace || !out.exists()) {
                out.getParentFile().mkdirs();
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
