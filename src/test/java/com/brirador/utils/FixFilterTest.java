package com.brirador.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixFilterTest {
   private static final String SOH = "\u0001";

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private static String fix(String... fields) {
      StringBuilder sb = new StringBuilder();
      for (String field : fields) {
         sb.append(field).append(SOH);
      }
      return sb.toString();
   }

   private String run(String... args) throws Throwable {
      PrintStream saved = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      try {
         new FixFilter(args);
      } finally {
         System.setOut(saved);
      }
      return out.toString().replace("\r", "");
   }

   @Test
   public void printsMessagesAndFollowsATicketThroughItsReplaces() throws Throwable {
      String order = fix("35=D", "11=A1");
      String other = fix("35=D", "11=B1");
      String replace = fix("35=G", "11=A2", "41=A1");
      String cancel = fix("35=F", "11=A3", "41=A2");
      File log = folder.newFile("fix.log");
      FileWriter w = new FileWriter(log);
      w.write("10:00 in (" + order + ")\n");
      w.write("a line without a message\n");
      w.write("10:01 in (" + other + ")\n");
      w.write("10:02 out (" + replace + ")\n");
      w.write("10:03 out (" + cancel + ")\n");
      w.close();

      assertEquals(order + "\n" + other + "\n" + replace + "\n" + cancel + "\n", run(log.getPath()));
      assertEquals(order + "\n" + replace + "\n" + cancel + "\n\n", run("-t", log.getPath(), "A1"));
      // an id never seen in the log prints nothing
      assertEquals("", run("-t", log.getPath(), "Z9"));
   }
}
