package com.brirador.utils;

import com.brirador.zclasses.DBTradingFactory;

/**
 * Moves what is marked archived in the trade database to a new archive file.
 */
public final class ArchiveManager {

	private ArchiveManager() {
	}

	public static void doArchiving() throws Exception {
		DBTradingFactory.serverDB().doArchiving();
	}
}
