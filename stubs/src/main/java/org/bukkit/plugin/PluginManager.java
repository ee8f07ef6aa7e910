// Stands in for the Paper server API: loads plugins as their plugin.yml says, and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventPriority priority) {
    }

    private final File pluginsFolder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    // Reads plugin.yml from the loader (a plugin's jar, or the tests' class path), creates the main class and enables it.
    public void loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new FileNotFoundException("plugin.yml");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<?, ?> commands = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        Map<String, PluginCommand> pluginCommands = new LinkedHashMap<>();
        for (Object command : commands.keySet()) {
            pluginCommands.put(command.toString(), new PluginCommand());
        }
        plugin.init(Bukkit.getServer(), name, new File(pluginsFolder, name), pluginCommands);
        plugins.put(name, plugin);
        // The plugin is enabled as soon as it is loaded, whereas Bukkit loads and enables plugins
        // in separate steps.
        plugin.onEnable();
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins.values()) {
            plugin.onDisable();
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public PluginCommand getCommand(String label) {
        for (JavaPlugin plugin : plugins.values()) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) return command;
        }
        return null;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation.priority()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    // Hands the event to every handler that takes its type, from LOWEST to MONITOR.
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            // EventHandler's ignoreCancelled flag is not checked here, so handlers run even for a
            // cancelled event, unlike Bukkit.
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                // A handler's exception stops the call here, whereas Bukkit logs it and goes on to
                // the next handler.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
