package com.brirador.sahara.quotefeed;

import com.brirador.utils.Log;

/**
 * The quote feed of the process, through its quote adapter. The processes here run no quote feed
 * of their own (ZConnection.initializeQuoteAdapter starts none), so the adapter is one without a
 * source: stopping it ends nothing.
 */
public final class QuoteManager {

	/** The adapter a quote feed is read through. */
	public interface QuoteAdapter {
		void stop();
	}

	private static final QuoteManager singleton = new QuoteManager();

	private final QuoteAdapter quoteAdapter = new QuoteAdapter() {
		public void stop() {
			Log.notice("QuoteManager", "stop", "No quote feed to stop.");
		}
	};

	private QuoteManager() {
	}

	public static QuoteManager getInstance() {
		return singleton;
	}

	public QuoteAdapter getQuoteAdapter() {
		return quoteAdapter;
	}
}
