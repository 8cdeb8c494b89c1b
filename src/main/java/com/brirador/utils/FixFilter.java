package com.brirador.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters FIX messages in a log file
 */
public final class FixFilter {
   final Pattern MESSAGE_PATTERN = Pattern.compile("\\(((\\d+=[^\\u0001]*\\u0001)+)\\)");
   final Pattern PATTERN_11 = Pattern.compile("\\u000111=([^\\u0001\\s]*)");
   final Pattern PATTERN_41 = Pattern.compile("\\u000141=([^\\u0001\\s]*)");

   public FixFilter(String[] args) throws Throwable {
      if (args.length == 0) {
         displayUsage();
      } else if (args.length == 1) {
         parseMessages(args[0]);
      } else if (args.length >= 2 && "-t".equals(args[0])) {
         Set clOrdIDSet = new HashSet();
         for (int i = 2; i < args.length; i++) {
            clOrdIDSet.add(args[i]);
         }
         parseTickets(args[1], clOrdIDSet);
      }
   }

   public void displayUsage() {
      System.out.println("All messages: [file]");
      System.out.println(" All tickets: -t [file]");
      System.out.println("Some tickets: -t [file] [clordid1] [clordid2] [...]");
   }
   
   public static void main(String[] args) throws Throwable {
      new FixFilter(args);
   }

   /**
    * Prints messages
    */
   private void parseMessages(String fileName) throws Throwable {
      BufferedReader br = null;
      try {
         br = new BufferedReader(new FileReader(fileName));
         String input = null;
         while ((input = br.readLine()) != null) {
            Matcher matcher = MESSAGE_PATTERN.matcher(input);
            if (matcher.find()) {
               System.out.println(matcher.group(1));
            }
         }
      } finally {
         if (br != null) {
            br.close();
         }
      }
   }

   private void parseTickets(String fileName, Set clOrdIDSet) throws Throwable {
      BufferedReader br = null;
      Map historyMap = new HashMap();
      try {
         br = new BufferedReader(new FileReader(fileName));
         String input = null;
         while ((input = br.readLine()) != null) {
            Matcher matcher = MESSAGE_PATTERN.matcher(input);
            if (matcher.find()) {
               String fixString = matcher.group(1);
               matcher = PATTERN_41.matcher(fixString);
               if (matcher.find()) {
                  String value41 = matcher.group(1);
                  if (value41.length() > 0) {
                     List messages = (List) historyMap.get(value41);
                     if (messages != null) {
                        messages.add(fixString);
                        matcher = PATTERN_11.matcher(fixString);
                        if (matcher.find()) {
                           String value11 = matcher.group(1);
                           if (value11.length() > 0) {
                              historyMap.put(value11, messages);
                           }
                        }
                     }
                  }
               } else {
                  matcher = PATTERN_11.matcher(fixString);
                  if (matcher.find()) {
                     String value11 = matcher.group(1);
                     if (value11.length() > 0) {
                        List messages = (List) historyMap.get(value11);
                        if (messages == null) {
                           if (clOrdIDSet.isEmpty() || clOrdIDSet.contains(value11)) {
                              messages = new ArrayList();
                              messages.add(fixString);
                              historyMap.put(value11, messages);
                           }
                        } else {
                           messages.add(fixString);
                        }
                     }
                  }
               }
            }
         }
      } finally {
         if (br != null) {
            br.close();
         }
      }
      if (clOrdIDSet.isEmpty()) {
         for (Iterator it = new HashSet(historyMap.values()).iterator(); it.hasNext();) {
            List messages = (List) it.next();
            printMessageList(messages);
         }
      } else {
         Set printed = new HashSet();
         for (Iterator it = clOrdIDSet.iterator(); it.hasNext();) {
            List messages = (List) historyMap.get(it.next());
            // Requested ids that never appeared in the log have no history
            if (messages != null && printed.add(messages)) {
               printMessageList(messages);
            }
         }
      }
   }

   private void printMessageList(List messages) {
      for (int i = 0; i < messages.size(); i++) {
         String message = (String) messages.get(i);
         System.out.println(message);
      }
      System.out.println();
   }
}
