/*
 * Command-line tool that reads host and port from the properties file named by its single
 * argument, connects there and writes the shutdown message as one line. The defaults, localhost
 * and 7777, match the defaults ShutdownProcess listens on.
 */
package com.brirador.basketserver;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Properties;

/**
 * 
 *         Use this client to send shutdown command.
 * java ShutdownSocketClient [ServerConfig.properties]
 */
public class ShutdownSocketClient {

    private String serverhost = "localhost";
    private int port = 7777;
    /**
     * ShutdownProcess.onMessage compares each received line to this with equals, so the match is
     * exact and case-sensitive.
     */
    public static final String shutdownMessage = "ShutdowN";
    
    public ShutdownSocketClient(String[] args) {
        try {
            // Exactly one argument is required; with any other count, usage is printed and the VM
            // exits with status 1.
            if (args.length != 1) {
                System.out.println("Args: [Shutdown Socket client properties file name]");
                System.exit(1);
            }
            Properties properties = new Properties();
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(args[0]));
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            
            String host = properties.getProperty("host");
            // A missing or empty host keeps the localhost default.
            if (host != null && host.length() > 0) {
                serverhost = host;
            } else {
                System.out.println("host is null. Using default value: " + serverhost);
            }
            try {
                // Integer.parseInt throws NumberFormatException for null as well, so a missing
                // port and a non-numeric one both keep 7777.
                port = Integer.parseInt(properties.getProperty("port"));
            }
            catch (NumberFormatException ne) {
                System.out.println("Invalid number for port. Using default value: " + port);
            }
 
            Socket socket = new Socket(serverhost, port);
            // Auto-flush makes println push the line to the socket at once.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(shutdownMessage);
            out.close();
            socket.close();
            System.out.println("Sent shut down command to " + serverhost + " on port:" + port);
        } catch (Exception e) {
            // Any failure, such as a missing file or refused connection, is only printed, after
            // which main returns normally.
            System.out.println("Error in sending shut down command." + e.getMessage());
        }
    }
    
    public static void main(String[] args) {
        // All work happens inside the constructor.
        new ShutdownSocketClient(args);
    }
}
