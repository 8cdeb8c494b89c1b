/*
 * Runs NetworkTest's receiver and then its sender on one free loopback port read from a file,
 * capturing System.out. Both calls to main return while the work goes on, so the test polls the
 * captured output for each stage against one shared deadline.
 */
package com.brirador.utils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetworkTestTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void senderTimesRoundTripsThroughTheReceiverOnLoopback() throws Exception {
      // A port the system just handed out and then released, so the receiver can bind it.
      ServerSocket free = new ServerSocket(0);
      int port = free.getLocalPort();
      free.close();
      File ports = folder.newFile("ports.txt");
      FileWriter w = new FileWriter(ports);
      // The port sits between blank space and an empty line, so the port file must be read with
      // surrounding whitespace and blank lines ignored.
      w.write("\n  " + port + "  \n");
      w.close();

      PrintStream saved = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      try {
         NetworkTest.main(new String[] {"/r", ports.getPath()});
         // A single 20-second deadline covers both waits below.
         long end = System.currentTimeMillis() + 20000;
         while (!out.toString().contains("Listening on port " + port) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
         }
         NetworkTest.main(new String[] {"/S", "127.0.0.1", ports.getPath()});
         while (!out.toString().contains("Average round trip time for port " + port) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
         }
      } finally {
         // Restored even if a wait is interrupted, so later tests print to the real console.
         System.setOut(saved);
      }
      assertTrue(out.toString(), out.toString().contains("Accepted connection on port " + port + "."));
      assertTrue(out.toString(), out.toString().contains("Average round trip time for port " + port + ": "));
   }
}
