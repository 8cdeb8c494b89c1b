package com.brirador.utils.gui;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts shown to users, from the resource bundle "messages" where it has them.
 */
public final class ResourceBundleAccess {

	private static final ResourceBundleAccess singleton = new ResourceBundleAccess();

	private ResourceBundle bundle;

	private ResourceBundleAccess() {
		try {
			bundle = ResourceBundle.getBundle("messages");
		} catch (MissingResourceException e) {
			bundle = null;
		}
	}

	public static ResourceBundleAccess getInstance() {
		return singleton;
	}

	/** The text of the key filled with the arguments ({0}, {1}, ...), or the default. */
	public String getMessage(String key, String[] args, String defaultText) {
		String text = defaultText;
		if (bundle != null && bundle.containsKey(key)) {
			text = bundle.getString(key);
		}
		return args == null ? text : MessageFormat.format(text, (Object[]) args);
	}
}
