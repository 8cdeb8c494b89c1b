package com.aldavio.plugin;

import com.brirador.server.Destination;
import com.brirador.utils.Log;

import java.util.Collections;

/**
 * The translators of the destinations: classes of the translator plugin (lib/plugin.war/translator),
 * loaded anew when a destination asks for it.
 */
public class TranslatorManager {
	private static final String CLASSNAME = TranslatorManager.class.getName();
	public static final String TRANSLATOR_PLUGIN_NAME = "AldavioTranslatorPlugin";
	public static final String TRANSLATOR_PLUGIN_DIR = "translator";

	private static final TranslatorManager singleton = new TranslatorManager();

	public static TranslatorManager getInstance() {
		return singleton;
	}

	/**
	 * Loads the translator plugin's jars anew (the first time, loads them), so that the
	 * destination's translator is taken from them. A failure is logged.
	 */
	public void reloadTranslator(Destination destination) {
		PluginManager pluginManager = PluginManager.getInstance();
		try {
			synchronized (this) {
				if (pluginManager.getPlugin(TRANSLATOR_PLUGIN_NAME) == null) {
					pluginManager.addPlugin(new Plugin(TRANSLATOR_PLUGIN_NAME, TRANSLATOR_PLUGIN_DIR));
				} else {
					pluginManager.reloadPlugin(new PluginReloadEvent(TRANSLATOR_PLUGIN_NAME, Collections.singletonList("server"), true, null, null));
				}
			}
			Log.notice(CLASSNAME, "reloadTranslator", "Translators reloaded for destination " + destination);
		} catch (Exception e) {
			Log.error(CLASSNAME, "reloadTranslator", "Unable to reload the translators for destination " + destination, e);
		}
	}
}
