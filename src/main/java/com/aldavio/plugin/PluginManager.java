package com.aldavio.plugin;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.StatusListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plugins of this process, each with its own loader, the listeners of their events, and the
 * plugin event service that receives those events and replies to them.
 */
public class PluginManager {
	private static final String CLASSNAME = PluginManager.class.getName();

	/**
	 * The plugin event services of the basket server and of the other processes. They are named
	 * rather than referenced: each works through the connection classes of its own process.
	 */
	private static final String SERVER_SIDE_SERVICE = "com.aldavio.plugin.ServerSidePluginEventService";
	private static final String CLIENT_SIDE_SERVICE = "com.aldavio.plugin.ClientSidePluginEventService";

	private static final PluginManager singleton = new PluginManager();

	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	private final Map<String, AbstractPluginLoader> loaders = new HashMap<String, AbstractPluginLoader>();
	private final Map<String, List<PluginEventListener>> listeners = new HashMap<String, List<PluginEventListener>>();
	private PluginEventService pluginService;

	public static PluginManager getInstance() {
		return singleton;
	}

	public synchronized Plugin getPlugin(String pluginName) {
		return plugins.get(pluginName);
	}

	/**
	 * Loads the jars of the plugin's folder into its class loader and keeps the plugin under its
	 * name.
	 */
	public synchronized void addPlugin(Plugin plugin) throws Exception {
		AbstractPluginLoader loader = new ServerSidePluginLoader();
		plugin.setClassLoader(loader.loadPlugin(plugin));
		loaders.put(plugin.getName(), loader);
		plugins.put(plugin.getName(), plugin);
		Log.notice(CLASSNAME, "addPlugin", "Added plugin " + plugin);
	}

	/** The listener hears of the plugin's events once this process has handled them. */
	public synchronized void addPluginEventListner(String pluginName, PluginEventListener listener) {
		List<PluginEventListener> pluginListeners = listeners.get(pluginName);
		if (pluginListeners == null) {
			listeners.put(pluginName, pluginListeners = new CopyOnWriteArrayList<PluginEventListener>());
		}
		pluginListeners.add(listener);
	}

	/**
	 * Gives the plugin the class loader of its reloaded jars, then tells its listeners. A plugin
	 * this process does not have is left alone.
	 */
	public void reloadPlugin(PluginReloadEvent event) throws Exception {
		List<PluginEventListener> pluginListeners;
		synchronized (this) {
			Plugin plugin = plugins.get(event.getPluginName());
			if (plugin == null) {
				Log.notice(CLASSNAME, "reloadPlugin", "No plugin " + event.getPluginName() + " in this process; nothing to reload.");
				return;
			}
			plugin.setClassLoader(loaders.get(plugin.getName()).reloadPlugin(plugin, event));
			pluginListeners = listeners.get(plugin.getName());
		}
		Log.notice(CLASSNAME, "reloadPlugin", "Reloaded plugin " + event.getPluginName());
		if (pluginListeners != null) {
			for (PluginEventListener listener : pluginListeners) {
				listener.onPluginEvent(event);
			}
		}
	}

	/**
	 * The plugin event service of this process (the basket server's or a client's), made,
	 * subscribed and started on the first call; null when it cannot be started.
	 */
	public synchronized PluginEventService getPluginService() {
		if (pluginService == null) {
			String serviceClass = PropertyFile.getInstance().isServer() ? SERVER_SIDE_SERVICE : CLIENT_SIDE_SERVICE;
			try {
				final PluginEventService service = (PluginEventService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
				service.subscribeToPluginEvents(new PluginEventListener() {
					public void onPluginEvent(PluginEvent event) {
						handlePluginEvent(service, event);
					}
				});
				service.start();
				pluginService = service;
			} catch (Exception e) {
				Log.error(CLASSNAME, "getPluginService", "Unable to start " + serviceClass, e);
			}
		}
		return pluginService;
	}

	/** Has the service handle the event, and sends the outcome back to where the event came from. */
	private void handlePluginEvent(final PluginEventService service, final PluginEvent event) {
		service.handlePluginEvent(event, new StatusListener() {
			public void succeeded(Object result) {
				reply(result);
			}

			public void failed(Object result, Throwable cause) {
				Log.warning(CLASSNAME, "handlePluginEvent", "Plugin event " + event + " failed", cause);
				reply(result);
			}

			private void reply(Object result) {
				if (result instanceof PluginReplyEvent) {
					try {
						service.sendReply((PluginReplyEvent) result, event);
					} catch (Exception e) {
						Log.error(CLASSNAME, "handlePluginEvent", "Unable to reply to plugin event " + event, e);
					}
				}
			}
		});
	}
}
