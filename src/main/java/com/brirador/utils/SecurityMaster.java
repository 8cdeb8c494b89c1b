package com.brirador.utils;

import com.brirador.base.Security;
import com.brirador.utils.securitymaster.SecurityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The securities the process knows, by symbol. A symbol asked for that is not known yet is
 * added. Changes made here, or received from the basket server (fire...), are told to the
 * listeners.
 */
public final class SecurityMaster {

	private static final SecurityMaster singleton = new SecurityMaster();

	private final Map<String, Security> securities = new HashMap<String, Security>();
	private final List<SecurityListener> listeners = new CopyOnWriteArrayList<SecurityListener>();

	private SecurityMaster() {
	}

	public static SecurityMaster getInstance() {
		return singleton;
	}

	public void addSecurityChangeListener(SecurityListener listener) {
		listeners.add(listener);
	}

	/** The securities of the symbols, by symbol; those not known yet are added. */
	public HashMap getSecurity(String[] symbols) {
		HashMap<String, Security> found = new HashMap<String, Security>();
		List<String> added = new ArrayList<String>();
		synchronized (securities) {
			for (String symbol : symbols) {
				Security security = securities.get(symbol);
				if (security == null) {
					security = new Security(symbol);
					securities.put(symbol, security);
					added.add(symbol);
				}
				found.put(symbol, security);
			}
		}
		if (!added.isEmpty()) {
			String[] addedSymbols = added.toArray(new String[added.size()]);
			for (SecurityListener listener : listeners) {
				listener.securityAdded(addedSymbols);
			}
		}
		return found;
	}

	/** The securities were changed elsewhere: they replace the ones known. */
	public void fireSecurityCacheUpdated(Security[] updated, boolean reRegisterForQuotes) {
		String[] symbols = put(updated);
		for (SecurityListener listener : listeners) {
			listener.securityChanged(symbols, reRegisterForQuotes);
		}
	}

	public void fireAddSymbols(Security[] added) {
		String[] symbols = put(added);
		for (SecurityListener listener : listeners) {
			listener.securityAdded(symbols);
		}
	}

	public void fireEditSymbols(Security[] edited) {
		String[] symbols = put(edited);
		for (SecurityListener listener : listeners) {
			listener.securityEdited(symbols);
		}
	}

	public void fireRemoveSymbols(String[] symbols) {
		synchronized (securities) {
			for (String symbol : symbols) {
				securities.remove(symbol);
			}
		}
		for (SecurityListener listener : listeners) {
			listener.securityRemoved(symbols);
		}
	}

	/** Forgets the securities of the symbols, or all of them when symbols is null. */
	public void fireFlushSymbols(String[] symbols) {
		synchronized (securities) {
			if (symbols == null) {
				securities.clear();
			} else {
				for (String symbol : symbols) {
					securities.remove(symbol);
				}
			}
		}
		for (SecurityListener listener : listeners) {
			listener.securityFlushed(symbols);
		}
	}

	private String[] put(Security[] changed) {
		String[] symbols = new String[changed.length];
		synchronized (securities) {
			for (int i = 0; i < changed.length; i++) {
				symbols[i] = changed[i].getSymbol();
				securities.put(symbols[i], changed[i]);
			}
		}
		return symbols;
	}
}
