/*
 * Measures round-trip time between two machines and checks that ports are open, running one thread
 * per port listed in a port file. In receiver mode each port gets an EchoThread that accepts one
 * connection and writes back whatever it reads. In sender mode each port gets a SenderThread that
 * connects to the receiver, sends a random 1024-byte packet and waits for all of it to come back.
 * The static packet array is shared: the sender fills it with random bytes once before starting
 * threads, and every echo thread uses it as its read buffer.
 */
package com.brirador.utils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class NetworkTest {
   /**
    * Its length matches each sender's receive buffer and the number of bytes the sender waits for
    * per exchange; in receiver mode it is never randomized and only holds bytes being echoed.
    */
   private final static byte[] packet = new byte[1024];

   private static class SenderThread extends Thread {
      private String host;
      private int port;
      /**
       * Kept separate from packet so echoed bytes land in per-thread space and never overwrite the
       * data being sent.
       */
      private byte[] buffer = new byte[1024];

      public SenderThread(String host, int port) {
         this.host = host;
         this.port = port;
      }

      public void run() {
         Socket socket = null;
         try {
            System.out.println("Contacting " + host + ":" + port + ".");
            socket = new Socket(host, port);
            System.out.println("Connected to " + host + ":" + port + ".");
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            long total = 0;
            // Runs until a read or write throws or the receiver closes the connection; trials
            // counts finished batches, not single packets.
            for (long trials = 0; true; ) {
               long startTime = System.currentTimeMillis();
               // Each batch sends 1024 packets one after another, so the printed figure is the
               // average time of a whole batch of 1024 round trips; e.g. batches of 40 ms then 60
               // ms print 40 and then 50 ms.
               for (int i = 0; i < 1024; i++) {
                  os.write(packet);
                  os.flush();
                  // One read may return fewer bytes than were sent, so reads repeat until a full
                  // packet length has arrived; the next write waits for this, so reads do not mix
                  // bytes of two packets.
                  for (int length = 0; length < packet.length; ) {
                     int count = is.read(buffer);
                     if (count < 0) {
                        throw new EOFException("Connection closed by " + host + ":" + port + ".");
                     }
                     length += count;
                  }
               }
               long endTime = System.currentTimeMillis();
               long duration = endTime - startTime;
               total += duration;
               System.out.println("Average round trip time for port " +
                  port + ": " + (total / ++trials) + " ms.");
            }
         } catch (Throwable t) {
            System.out.println("Error: " + t.getMessage());
         } finally {
            try {
               if (socket != null) {
                  socket.close();
               }
            } catch (Throwable e) {
               // no-op
            }
         }
      }
   }

   private static class EchoThread extends Thread {
      private int port;

      public EchoThread(int port) {
         this.port = port;
      }

      public void run() {
         Socket socket = null;
         ServerSocket serverSocket = null;
         try {
            System.out.println("Opening port " + port + ".");
            serverSocket = new ServerSocket(port);
            System.out.println("Listening on port " + port + ".");
            // Only one connection is accepted per port; once that sender disconnects the thread
            // ends and the port is closed.
            socket = serverSocket.accept();
            System.out.println("Accepted connection on port " + port + ".");
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            while (true) {
               int length = is.read(packet);
               // A negative count means the sender closed its side, which ends the echo loop and
               // closes both sockets.
               if (length < 0) {
                  break;
               }
               if (length > 0) {
                  os.write(packet, 0, length);
                  os.flush();
               }
            }
         } catch (Throwable t) {
            System.out.println("Error: " + t.getMessage());
         } finally {
            try {
               if (socket != null) {
                  socket.close();
               }
            } catch (Throwable e) {
               // no-op
            }
            try {
               if (serverSocket != null) {
                  serverSocket.close();
               }
            } catch (Throwable e) {
               // no-op
            }
         }
      }
   }

   public static void main(String[] args) {
      int[] ports;
      // The flag is matched case-insensitively, so /s and /S both select sender mode; any other
      // flag or argument count only prints usage.
      if (args.length == 3 && args[0].toUpperCase().equals("/S")) {
         ports = readPorts(args[2]);
         // readPorts has already printed the reason when it returns null, so no threads are
         // started.
         if (ports == null) { return; }
         launchSender(args[1], ports);
      } else if (args.length == 2 && args[0].toUpperCase().equals("/R")) {
         ports = readPorts(args[1]);
         if (ports == null) { return; }
         launchReceiver(ports);
      } else {
         displayUsage();
      }
   }

   private static void launchSender(String host, int[] ports) {
      printStarted();
      // Must run before any SenderThread starts, because all of them send the same shared packet.
      initializePacket();
      for (int i = 0; i < ports.length; i++) {
         new SenderThread(host, ports[i]).start();
      }
   }

   private static void launchReceiver(int[] ports) {
      printStarted();
      for (int i = 0; i < ports.length; i++) {
         new EchoThread(ports[i]).start();
      }
   }

   private static void printStarted() {
      System.out.println("Started on " + new Date() + ".");
   }

   private static void initializePacket() {
      Random r = new Random();
      r.nextBytes(packet);
   }

   /**
    * Returns null, after printing why, when the file is missing, a non-blank line is not an
    * integer, or reading fails; otherwise the ports come back in file order, e.g. lines "5000",
    * blank, " 5001 " give {5000, 5001}.
    */
   private static int[] readPorts(String fileName) {
      ArrayList ports = new ArrayList();
      File file = new File(fileName);
      if (!file.exists()) {
         System.out.println("Cannot locate file \"" + fileName + "\".");
         return null;
      }
      BufferedReader br = null;
      try {
         br = new BufferedReader(new FileReader(file));
         String input = null;
         while ((input = br.readLine()) != null) {
            input = input.trim();
            if (input.length() == 0) {
               continue;
            }
            try {
               ports.add(Integer.valueOf(input));
            } catch (NumberFormatException e) {
               System.out.println("Invalid port number in port file: " + input);
               return null;
            }
         }
      } catch (Throwable t) {
         System.out.println("Error reading port file: " + t.getMessage());
         return null;
      } finally {
         if (br != null) {
            try {
               br.close();
            } catch (Throwable e) {
               // do nothing
            }
         }
      }
      int[] rv = new int[ports.size()];
      for (int i = 0; i < rv.length; i++) {
         rv[i] = ((Integer) ports.get(i)).intValue();
      }
      return rv;
   }

   private static void displayUsage() {
      System.out.println("Tests speed of network and verifies open ports. Run this application");
      System.out.println("as a sender on one box and a receiver on another box.");
      System.out.println();
      System.out.println("%JAVA_HOME%/bin/java com.brirador.utils.NetworkTest [/s IP ports.txt] [/r ports.txt]");
      System.out.println("  /s \t\tSender mode. Transmits to receiver and displays stats.");
      System.out.println("  IP\t\tMachine running NetworkTest in receiving mode.");
      System.out.println("  ports.txt\tEach line contains a port number.");
      System.out.println("  Example: /s 192.168.1.100 ports.txt");
      System.out.println();
      System.out.println("  /r\t\tReceiver mode. Echos info back to sender.");
      System.out.println("  ports.txt\tEach line contains a port number.");
   }
}
