package com.brirador.zclasses;

import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.properties.PropertyFile;

import java.lang.reflect.InvocationTargetException;

/**
 * Gives the basket server's trade database: one adapter of the class named by the setting
 * TRADE_DATABASE_CLASS, made on first use.
 */
public final class DBTradingFactory {

	private static IDBServerAdapter serverDB;

	private DBTradingFactory() {
	}

	public static synchronized IDBServerAdapter serverDB() {
		if (serverDB == null) {
			String className = PropertyFile.getInstance().getTradeDatabaseClassName();
			try {
				serverDB = (IDBServerAdapter) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (InvocationTargetException e) {
				throw new RuntimeException("Cannot make the trade database adapter " + className + ": " + e.getCause(), e.getCause());
			} catch (Exception e) {
				throw new RuntimeException("Cannot make the trade database adapter " + className + ": " + e, e);
			}
		}
		return serverDB;
	}
}
