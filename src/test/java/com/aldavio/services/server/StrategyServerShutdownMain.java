package com.aldavio.services.server;

import com.brirador.utils.properties.PropertyFile;

import java.util.Properties;

/**
 * Exports the strategy server's shutdown process as FacelessClient does in strategy mode, on the
 * ports given (registry, export), allowing the clients given, if any; prints EXPORTED.
 */
public class StrategyServerShutdownMain {
	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("BasketServer_HOST", "127.0.0.1");
		properties.setProperty("BasketServer_PORT", args[0]);
		properties.setProperty("BasketServer_PORT2", args[1]);
		if (args.length > 2) {
			properties.setProperty("SHUTDOWN_ALLOWED_CLIENTS", args[2]);
		}
		PropertyFile.getInstance().init(properties);
		StrategyServerShutDownService.getInstance().exportShutdownProcess();
		System.out.println("EXPORTED");
	}
}
