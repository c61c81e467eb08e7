// Stand-in for the server API: the plug-ins' event handlers.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, m));
            }
        }
    }

    // Hands the event to each handler whose parameter takes it
    public void callEvent(Object event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Handler failed: " + h.method(), e);
            }
        }
    }

    // onDisable, then the plug-in's handlers are gone with it
    public void disablePlugin(Plugin plugin) {
        plugin.onDisable();
        handlers.removeIf(h -> h.plugin() == plugin);
    }
}
