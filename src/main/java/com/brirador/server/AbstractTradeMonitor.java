/*
 * Tails a directory of date-named SQL flat files and replays their statements into a JDBC
 * database, recording in the same database transaction how far into which file it has got. The
 * launch method reads settings, starts an optional shutdown socket thread and a commit timer, then
 * loops forever in processFlatFile. That loop restores the saved position, and tailFile feeds each
 * complete line to the public processSQL. processSQL groups statements into transactions at each
 * COMMIT; line and writes the queued transactions in batches. The reading thread and the timer
 * thread share processSQLList and commitProcessSQLList under processSQLMonitor, while MONITOR
 * pairs the poll wait with moveRemainingFlatFileToDatabase.
 */
package com.brirador.server;

import com.brirador.main.ResourceValidator;
import com.brirador.utils.Directory;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.utils.messages.FlatFilePointer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public abstract class AbstractTradeMonitor implements ITradeMonitor
{
   private static final long serialVersionUID = 0L;
   
   private static final long SECOND_MILLIS = 1000;
   /**
    * Used both to turn MAX_TIME_BETWEEN_COMMITS from minutes into milliseconds and to split
    * durations in formatInterval.
    */
   private static final long MINUTE_MILLIS = 60000;

   /**
    * Checks that the first eight digits of a flat file name form a real calendar date; isValidFile
    * makes it strict, so an impossible month or day fails instead of rolling over.
    */
   private static final SimpleDateFormat TM_SQL_DATEFORMATTER = new SimpleDateFormat("yyyyMMdd");
   /**
    * A valid name is eight digits, then one or more further digits, then ".sql"; group 1 captures
    * the eight-digit prefix, and a name with no digits after the prefix does not match.
    */
   private static final String TM_SQL_PATTERN = "(\\d{8})\\d+\\.sql";
   private static final String CLASSNAME = "AbstractTradeMonitor";

   /**
    * Position read back from FLATFILETBL for one cache ID; the name stays null and the pointer 0
    * when no row exists.
    */
   private class FlatFileData
   {
      private String fileName;
      private long filePointer;

      public String getFileName()
      {
         return fileName;
      }

      public void setFileName(String fileName)
      {
         this.fileName = fileName;
      }

      public long getFilePointer()
      {
         return filePointer;
      }

      public void setFilePointer(long filePointer)
      {
         this.filePointer = filePointer;
      }
   }

   /**
    * One completed transaction: its statements plus the byte offset just past the line that closed
    * it, which becomes the resume point passed to AdjustTradeFiles. Because updateCommitSQLList
    * copies the statements into a LinkedHashSet, file order is kept and a statement repeated word
    * for word inside one transaction is kept only once.
    */
   private class CommitSQLObject
   {

      private long filePointer;
      private Set<String> commitSQLs;

      public CommitSQLObject(long filePointer, Set<String> commitSQLs)
      {
         this.filePointer = filePointer;
         this.commitSQLs = commitSQLs;
      }

      public long getFilePointer()
      {
         return filePointer;
      }

      public Set<String> getCommitSQLs()
      {
         return commitSQLs;
      }

      public void setFilePointer(long filePointer)
      {
         this.filePointer = filePointer;
      }

      public void setCommitSQLs(Set<String> commitSQLs)
      {
         this.commitSQLs = commitSQLs;
      }

      @Override
      public int hashCode()
      {
         // Combines the statement set with the 64-bit pointer folded into 32 bits, using the same
         // two fields that equals compares.
         final int prime = 31;
         int result = 1;
         result = prime * result + ((commitSQLs == null) ? 0 : commitSQLs.hashCode());
         result = prime * result + (int)(filePointer ^ (filePointer >>> 32));
         return result;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
         {
            return true;
         }
         if (obj == null)
         {
            return false;
         }
         if (getClass() != obj.getClass())
         {
            return false;
         }
         CommitSQLObject other = (CommitSQLObject)obj;
         if (commitSQLs == null)
         {
            if (other.commitSQLs != null)
            {
               return false;
            }
         }
         else if (!commitSQLs.equals(other.commitSQLs))
         {
            return false;
         }
         if (filePointer != other.filePointer)
         {
            return false;
         }
         return true;
      }

   }

   public static final String EOL = System.getProperty("line.separator");

   /**
    * Lock and condition shared by the reader's poll wait in notifyAndSleep and by
    * moveRemainingFlatFileToDatabase; notifyAll on it ends the reader's wait early.
    */
   protected Object MONITOR = new Object();

   /**
    * Number of COMMIT; lines to collect before one database write; with 0, every COMMIT writes at
    * once and SET AUTOCOMMIT lines take effect.
    */
   protected int transactionsBeforeCommit;
   protected int transactionCount;
   /**
    * Total statements held in queued but unwritten transactions, recomputed after each COMMIT;
    * ROLLBACK reads it to choose its log message.
    */
   protected int sqlListSizeOnLastCommit;
   protected long maxTimeBetweenCommits;
   protected boolean lastStatementWasCommit;
   
   /**
    * Guards both SQL buffers and the commit counters, since processSQL runs on the reading thread
    * and onCommitTimerEvent runs on the timer thread.
    */
   private Object processSQLMonitor = new Object();
   /**
    * Position of the previous line seen by processSQL, kept so that a DoArchiving line can commit
    * everything up to the line before it.
    */
   private String lastFileName;
   private long lastFilePointer;
   /**
    * File and offset of the most recent COMMIT; line; the timer-driven commit records these as the
    * resume point.
    */
   private long lastFileCommitPointer;
   private String lastFileCommitName;
   /**
    * Offset most recently passed to AdjustTradeFiles; pingStatus() reports it.
    */
   private long lastDBCommitPointer = 0;
   private int lastCacheID;
   protected Timer timer;

   /**
    * Byte offset in flatFileFile just past the last complete line handed to processSQL;
    * updateReader seeks here when it reopens the file.
    */
   protected long flatFilePointer;
   protected File flatFileFile;
   protected String flatFileDir;
   protected int cacheID = -1;

   /**
    * Null while no flat file is open; updateReader opens it lazily and closeFlatFileHandle sets it
    * back to null.
    */
   protected RandomAccessFile raf;

   protected ResourceValidator resourceValidator;
   /**
    * Set by onFullyRead once no unread lines or newer files remain; it ends the recovery pass in
    * processFlatFile.
    */
   protected boolean fullyRead = false;

   /**
    * 0 after a successful database write, 1 after logError, and 2 after logSqlError or a failure
    * caught in processFlatFile; terminate waits for a ping only when this is 2.
    */
   protected int pingStatus = 0;
   protected String errorMessage;
   protected String okMessage;
   
   /**
    * Statements of the transaction still open, meaning read since the last COMMIT; line; ROLLBACK;
    * discards them.
    */
   private List<String> processSQLList = new ArrayList<String>();
   /**
    * Closed transactions not yet written to the database; every path that writes them clears the
    * list afterwards.
    */
   private List<CommitSQLObject> commitProcessSQLList = new ArrayList<CommitSQLObject>();

   /**
    * When true, each ordinary statement is written as its own transaction as soon as it is read.
    */
   private boolean isAutocommitOn; // assume the trade monitor starts off with AUTOCOMMIT OFF
   private Connection connection;

   /**
    * Texts already logged, so logNotice and logError print each distinct message only once for the
    * life of this object; the set only grows.
    */
   private Set<String> loggedMessagesSet = Collections.synchronizedSet(new HashSet<String>());
   private boolean inDatabaseConnectionErrorState;
   private boolean inDatabaseCommitErrorState;
   private int retryAttempts;
   private int retryAttemptCount;

   private long totalTransactions;
   private long totalSqlStatements;
   private long totalCommitTime;
   private boolean timerCommitRequest;

   /**
    * Time of the last removeOldFlatFiles run; processFlatFile runs it again once a full day has
    * passed since then.
    */
   private long deteledTime = System.currentTimeMillis();
   private static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;

   private boolean delayedCommitFlag;
   /**
    * Set by moveRemainingFlatFileToDatabase and cleared by the reader in notifyAndSleep after the
    * forced commit, which releases the waiting caller.
    */
   private boolean basketServerStartingFlag = false;

   private long pollPeriod;
   /**
    * True from launch until the first time everything is read; while true, the recovery batch size
    * applies and tailFile repeats without the poll sleep.
    */
   private boolean recoveryProcess = false;
   private int transactionsBeforeCommitForRecovery;

   /**
    * terminate waits, up to ten pauses, for this to become true before exiting; this class itself
    * only ever resets it to false.
    */
   protected boolean didBSPingForSQLErrorHappen = false;

   /**
    * Reads retry and batching settings, then blocks for the life of the process in
    * processFlatFile. With the defaults, MAX_TIME_BETWEEN_COMMITS is 5, so the timer fires every 5
    * * 60000 = 300000 ms.
    */
   public void launch() throws Exception
   {
      PropertyFile propertyFile = PropertyFile.getInstance();
      propertyFile.setIsTradeMonitor(true);
      retryAttempts = propertyFile.getInteger("TM_RETRIES", 10);
      // Starts in recovery mode, so the first catch-up uses the recovery batch size and, when
      // terminatesOnError is true, any failure during it exits the process at once.
      recoveryProcess = true;

      initializeShutdownListener();

      delayedCommitFlag = propertyFile.getBoolean("DELAY_COMMITS", true);

      if (delayedCommitFlag)
      {
         Log.notice(CLASSNAME, "launch", "Delayed commits enabled.");

         transactionsBeforeCommit = propertyFile.getInteger("TRANSACTIONS_BEFORE_COMMIT", 250);
         transactionsBeforeCommitForRecovery = propertyFile.getInteger("TRANSACTIONS_BEFORE_COMMIT_RECOVERY", 250);
         maxTimeBetweenCommits = propertyFile.getInteger("MAX_TIME_BETWEEN_COMMITS", 5) * MINUTE_MILLIS;

         Log.notice(CLASSNAME, "launch", "Transactions before commit: " + transactionsBeforeCommit);
         Log.notice(CLASSNAME, "launch", "Max time between commits: " + maxTimeBetweenCommits + " millis");
         Log.notice(CLASSNAME, "launch", "Transactions before commit during recovery: " + transactionsBeforeCommitForRecovery);

         // The timer runs only when time-based commits are wanted; the Throwable catch keeps one
         // failed commit from ending the timer thread and so cancelling later runs.
         if (maxTimeBetweenCommits > 0)
         {
            timer = new Timer();
            timer.schedule(new TimerTask()
            {
               @Override
               public void run()
               {
                  try
                  {
                     onCommitTimerEvent();
                  }
                  catch (Throwable t)
                  {
                     Log.error(CLASSNAME, "timer - run()", t);
                  }
               }
            }, maxTimeBetweenCommits, maxTimeBetweenCommits);
         }
      }

      processFlatFile();
   }

   /**
    * Passes ".sql" as the lower bound: '.' sorts before every digit, so every valid name compares
    * greater and the smallest valid name is returned.
    */
   private File findOldestFlatFile()
   {
      return findNextFlatFile(".sql");
   }

   /**
    * Returns the valid file whose name is the smallest one still strictly greater than
    * moreRecentThan, or null if there is none. Plain string order is used, so names put the
    * eight-digit date prefix first in the ordering.
    */
   private File findNextFlatFile(final String moreRecentThan)
   {
      File flatFileDirFile = new File(flatFileDir);
      File[] sqlFiles = flatFileDirFile.listFiles(new FileFilter()
      {
         public boolean accept(File pathname)
         {
            String fileName = pathname.getName();
            return isValidFile(fileName) && fileName.compareTo(moreRecentThan) > 0;
         }
      });

      if (sqlFiles.length == 0)
      {
         return null;
      }

      File oldestFile = sqlFiles[0];
      String oldestName = sqlFiles[0].getName();
      for (int i = 1; i < sqlFiles.length; i++)
      {
         String name = sqlFiles[i].getName();
         if (name.compareTo(oldestName) < 0)
         {
            oldestFile = sqlFiles[i];
            oldestName = name;
         }
      }

      return oldestFile;
   }

   private boolean isValidFile(String fileName)
   {
      Pattern pattern = Pattern.compile(TM_SQL_PATTERN);
      Matcher matcher = pattern.matcher(fileName);
      if (matcher.matches())
      {
         // Strict parsing makes the parse throw for an impossible month or day, so such names are
         // treated as invalid.
         TM_SQL_DATEFORMATTER.setLenient(false);
         try
         {
            TM_SQL_DATEFORMATTER.parse(matcher.group(1));
            return true;
         }
         catch (ParseException e)
         {
            // not a valid date prefix
         }
      }
      return false;
   }

   /**
    * Keeps raf open on the file to read next. When the current file is consumed it moves to the
    * next newer valid file, and when none exists it reports that everything has been read.
    */
   private void updateReader() throws IOException
   {
      if ((flatFileFile != null && flatFileFile.exists()) || findOldestFlatFile() != null)
      {
         // A pointer at or past the end means every complete line has been used; for example, a
         // pointer of 4096 on a 4096-byte file moves on, while a file that has grown since is read
         // further. A recorded file that no longer exists has length 0, so the reader moves to the
         // first valid file named after it.
         if (flatFilePointer >= flatFileFile.length())
         {
            File nextFile = findNextFlatFile(flatFileFile.getName());

            if (nextFile == null)
            {
               // Returns without closing raf, so the consumed file stays current and lines
               // appended to it later are still picked up on the next pass.
               onFullyRead();
               return;
            }

            // The old handle is closed before switching files, and the new file is read from its
            // first byte.
            closeFlatFileHandle();

            flatFilePointer = 0;
            flatFileFile = nextFile;
         }

         if (raf == null)
         {
            logNotice(CLASSNAME, "updateReader", "Opening flat file: " + flatFileFile);
            raf = new RandomAccessFile(flatFileFile, "r");
            // Resumes just past the last line already handed on, or at the offset restored from
            // FLATFILETBL after a restart.
            raf.seek(flatFilePointer);
         }
      }
      else
      {
         onFullyRead();
      }
   }

   /**
    * Logs the "all written" notice only the first time, and turns recovery mode off the first time
    * it is reached.
    */
   protected void onFullyRead()
   {
      if (!fullyRead)
      {
         logNotice(CLASSNAME, "onFullyRead", "The contents of all flat files have been written to the database.");
         fullyRead = true;
      }

      if (recoveryProcess)
      {
         recoveryProcess = false;
         Log.info("AbstractTradeMonitor", "processFlatFile", "Finished recovery process");
      }
   }

   @SuppressWarnings("static-access")
   private void processFlatFile()
   {
      FlatFileData flatFileData;
      String flatFileName;
      pollPeriod = PropertyFile.getInstance().getFlatFilePollDuration(5000);

      while (true)
      {
         try
         {
            // Reset first, so that when no position is recorded, or the recorded file is gone,
            // reading starts at offset 0.
            flatFilePointer = 0;

            initFlatFileDir();
            // Subclasses set cacheID here; it picks the FLATFILETBL row read just below.
            initCacheID();

            flatFileData = getFlatFileData(cacheID);
            flatFileName = flatFileData.getFileName();
            if (flatFileName != null)
            {
               flatFileFile = new File(flatFileName);
               if (flatFileFile.exists())
               {
                  flatFilePointer = flatFileData.getFilePointer();
               }
            }
            else
            {

               // With no saved position and no valid files yet, this blocks in poll waits until
               // the first file appears.
               if (findOldestFlatFile() == null)
               {
                  onFullyRead();
                  while (findOldestFlatFile() == null)
                  {
                     notifyAndSleep();
                  }
               }

               flatFileFile = findOldestFlatFile();
            }

            while (true)
            {
               if (recoveryProcess)
               {
                  Log.info("AbstractTradeMonitor", "processFlatFile", "Started recovery process");
               }

               // During recovery the files are tailed back to back with no poll wait until
               // everything has been read; afterwards each pass is one tailFile call.
               do
               {
                  tailFile();
               }
               while (recoveryProcess && !fullyRead);

               // Only a pass that finishes without throwing resets the count, so terminate is
               // reached only after retryAttempts failures in a row.
               retryAttemptCount = 0;

               if ((System.currentTimeMillis() - deteledTime) >= MILLISECONDS_PER_DAY)
               {
                  removeOldFlatFiles();
               }

               notifyAndSleep();
            }
         }
         catch (Throwable t)
         {
            logError(CLASSNAME, "processFlatFile", t);

            try
            {
               Thread.currentThread().sleep(1000);
            }
            catch (InterruptedException e)
            {
               // pass
            }

            // Dropping the connection also clears both SQL buffers and rolls back anything
            // unwritten; the next outer pass rereads from the recorded position.
            closeDatabaseConnection();
            closeFlatFileHandle();
            pingStatus = 2;

            // terminatesOnError is false unless a subclass overrides it. During recovery the
            // process exits at the first failure; otherwise, with TM_RETRIES at its default of 10,
            // the tenth failure in a row calls terminate.
            if (terminatesOnError())
            {
               if (recoveryProcess)
               {
                  Log.notice(CLASSNAME, "processFlatFile", "Terminating...");
                  System.exit(0);
               }
               else
               {
                  retryAttemptCount++;
                  if (retryAttemptCount == retryAttempts)
                  {
                     terminate();
                  }
               }
            }
         }
      }
   }

   /**
    * When the status is 2 the exit waits for the ping flag, pausing 13000 ms up to ten times
    * (about 130 seconds), and exits once the flag is set or the count reaches ten. Every path ends
    * with System.exit(0).
    */
   private void terminate()
   {
      if (pingStatus == 2)
      {
         long sleepDuration = 13000; // 13sec
         int maxCounter = 10;
         int counter = 0;

         do
         {
            if (!didBSPingForSQLErrorHappen && counter < maxCounter)
            {
               Log.notice(CLASSNAME, "processFlatFile", "Termination paused : Waiting for Basket server ping");
               counter++;

               try
               {
                  Thread.sleep(sleepDuration);
               }
               catch (InterruptedException e)
               {
                  Log.error(CLASSNAME, "processFlatFile", e);
               }
               

            }
            else if (counter >= maxCounter)
            {
               Log.notice(CLASSNAME, "processFlatFile", "Did not recieve Basket server ping. Terminating Trade monitor..");
               break;
            }
         }
         while (!didBSPingForSQLErrorHappen);

         didBSPingForSQLErrorHappen = false; // re-set flag
         Log.notice(CLASSNAME, "processFlatFile", "Terminating...");
         System.exit(0);
         return;
      }

      Log.notice(CLASSNAME, "processFlatFile", "Terminating...");
      System.exit(0);
   }

   @SuppressWarnings("static-access")
   private void notifyAndSleep()
   {
      synchronized (MONITOR)
      {
         try
         {
            if (basketServerStartingFlag)
            {
               // With delayed commits, the transactions still queued are written before the
               // waiting caller is released; the open, uncommitted transaction is left in
               // processSQLList.
               if (delayedCommitFlag)
               {
                  onCommitTimerEvent();
               }

               basketServerStartingFlag = false;
               MONITOR.notifyAll();
            }
         }
         catch (Throwable t)
         {
            Log.error(CLASSNAME, "notifyAndSleep()", t);
         }

         try
         {
            MONITOR.wait(pollPeriod);
         }
         catch (InterruptedException e)
         {
            // pass
         }
      }
   }

   /**
    * Deletes every file in the flat file directory, whether or not its name is valid, that is
    * empty or was last modified at least the configured number of days ago. For example, 7 days
    * gives 7 * 86400000 = 604800000 ms. A setting of 0 or less turns deletion off.
    */
   private void removeOldFlatFiles()
   {
      flatFileDir = PropertyFile.getInstance().getFlatFileDir();
      File flatFileDirFile = new File(flatFileDir);
      if (flatFileDirFile == null)
      {
         return;
      }

      final long MAX_DURATION = PropertyFile.getInstance().getFlatFileDaysToLive() * MILLISECONDS_PER_DAY;
      if (MAX_DURATION <= 0)
      {
         return;
      }

      final long CURRENT_TIME = System.currentTimeMillis();

      File[] expiredFiles = flatFileDirFile.listFiles(new FileFilter()
      {
         public boolean accept(File f)
         {
            return f.length() == 0 || CURRENT_TIME - f.lastModified() >= MAX_DURATION;
         }
      });

      for (int i = expiredFiles.length - 1; i >= 0; i--)
      {
         expiredFiles[i].delete();
      }

      deteledTime = CURRENT_TIME;
   }

   /**
    * Hands each complete line to processSQL until readLine returns null, meaning the end of the
    * file or an unfinished last line.
    */
   private void tailFile() throws Throwable
   {
      String input;

      updateReader();

      if (raf == null)
      {
         return;
      }

      input = null;
      while ((input = readLine()) != null)
      {
         // The offset just past this line is saved in flatFilePointer and is also passed on as the
         // position to record once its transaction is committed.
         processSQL(input, flatFileFile.getAbsolutePath(), flatFilePointer = raf.getFilePointer(), cacheID);
      }
   }

   /**
    * Reads one byte at a time, and each byte becomes one char with the same value. The line ends
    * at CR or LF, and one directly following CR or LF is consumed too, so "\r\n" counts as a
    * single break.
    */
   private String readLine() throws IOException
   {
      StringBuffer input;
      long startPointer;
      long nextCharacterPointer;
      int character;
      int nextCharacter;
      boolean endOfFile;

      input = new StringBuffer();
      startPointer = raf.getFilePointer();
      character = -1;
      endOfFile = false;
      while (true)
      {
         character = raf.read();
         if (character < 0)
         {
            endOfFile = true;
            break;
         }
         else if (character == '\n' || character == '\r')
         {
            nextCharacterPointer = raf.getFilePointer();
            nextCharacter = raf.read();
            if (nextCharacter != '\n' && nextCharacter != '\r')
            {
               // The next byte is not a line break, so the reader steps back and that byte starts
               // the next line.
               raf.seek(nextCharacterPointer);
            }
            break;
         }
         else
         {
            input.append((char)character);
         }
      }

      // Text after the last line break may still be in the middle of being written, so the reader
      // rewinds to its start and returns null to try again on a later pass. A bare COMMIT; or
      // ROLLBACK; counts as whole even without a break.
      if (endOfFile)
      {
         String line = input.toString().trim();

         if ("COMMIT;".equals(line) || "ROLLBACK;".equals(line))
         {
            return line;
         }
         else
         {
            raf.seek(startPointer);
            return null;
         }
      }

      return input.toString();
   }

   /**
    * Creates the configured directory if needed; any failure is rethrown as a RuntimeException,
    * which ends the current pass of processFlatFile.
    */
   private void initFlatFileDir()
   {
      flatFileDir = PropertyFile.getInstance().getFlatFileDir();
      File flatFileDirFile = new File(flatFileDir);
      try
      {
         Directory.mkdir(flatFileDirFile);
      }
      catch (Throwable t)
      {
         throw new RuntimeException("Unable to create flat file database directory '" + flatFileDir + "'.", t);
      }
   }

   private void remoteOldFlatFileRecords() throws Throwable
   {
      logNotice(CLASSNAME, "initCacheID", "Removing old FLATFILETBL records.");
      removeOldFlatFileRecords(new Date(System.currentTimeMillis() - ((PropertyFile.getInstance().getFlatFileDaysToLive() + 1) * 1000L * 60L * 60L * 24L)));
   }

   /**
    * Must leave cacheID set; it selects the FLATFILETBL row read on restart and is passed to
    * AdjustTradeFiles with every recorded position.
    */
   protected abstract void initCacheID() throws Throwable;

   /**
    * Blocks the caller until the reader, at its next notifyAndSleep, has written the queued
    * transactions and cleared the flag; notifyAll ends the reader's poll wait early. During
    * recovery the reader does not reach notifyAndSleep, so the caller waits until recovery ends.
    */
   public void moveRemainingFlatFileToDatabase() throws Exception
   {
      synchronized (MONITOR)
      {         
         basketServerStartingFlag = true;     
         MONITOR.notifyAll();

         while (basketServerStartingFlag)
         {
            MONITOR.wait();
         }    
                 

      }
   }

   protected void logNotice(String className, String methodName, String msg)
   {
      if (!loggedMessagesSet.contains(msg))
      {
         loggedMessagesSet.add(msg);
         Log.notice(className, methodName, msg);
      }
   }

   /**
    * Every call stores the message and sets status 1, even when the text was logged before and so
    * is not printed again.
    */
   protected void logError(String className, String methodName, String msg)
   {

      if (!loggedMessagesSet.contains(msg))
      {
         loggedMessagesSet.add(msg);
         Log.error(className, methodName, msg);
      }
      this.errorMessage = msg;
      this.pingStatus = 1;

   }

   /**
    * Messages are deduplicated by t.getMessage(); throwables with no message share the key null,
    * so only the first of them is logged. The stored error message is cleared.
    */
   protected void logError(String className, String methodName, Throwable t)
   {
      if (!loggedMessagesSet.contains(t.getMessage()))
      {
         loggedMessagesSet.add(t.getMessage());
         Log.error(className, methodName, t);
      }

      this.errorMessage = null;
    
      this.pingStatus = 1;

   }
   /**
    * Same as logError, but status 2 makes terminate wait for a ping before exiting.
    */
   protected void logSqlError(String className, String methodName, Throwable t)
   {
      logError(className,methodName,t);
      this.pingStatus = 2;
   }
   /**
    * Created and filled on first use only; synchronized so concurrent callers share one instance.
    */
   public synchronized ResourceValidator getResourceValidator()
   {
      if (resourceValidator == null)
      {
         resourceValidator = new ResourceValidator();
         resourceValidator.acquireData();
         logNotice("AbstractConnection", "getResourceValidator", resourceValidator.toString());
      }
      return resourceValidator;
   }

   public String getErrorMessage()
   {
      return errorMessage;
   }

   public String getOKMessage()
   {
      return okMessage;
   }

   public String getResourceValidatorXML() throws Exception
   {
      return getResourceValidator().toXML();
   }

   public Map getSystemHealthStatusMessageMap() throws Exception
   {
      return SystemHealthMonitor.getInstance().getSystemHealthStatusMessageMap(2, false);
   }

   public int ping() throws Exception
   {
      return this.pingStatus;
   }

   public FlatFilePointer pingStatus()
   {
      // Reports the current file and the last offset passed to AdjustTradeFiles, together with the
      // status code.
      return new FlatFilePointer(flatFileFile == null ? null : flatFileFile.getAbsolutePath(),lastDBCommitPointer,null,this.pingStatus);
   }

   protected void attemptLogin() throws Throwable
   {

   }

   protected void startUp() throws Throwable
   {

   }

   protected boolean terminatesOnError()
   {
      return false;
   }

   protected void handleDatabaseConnectionStatusChange(boolean isConnected)
   {

   }

   protected void shutdown()
   {

   }

   /**
    * Turns the line stream into transactions. COMMIT; closes the open transaction and may write
    * the queue, DoArchiving forces its own separate write, and ROLLBACK; drops the open
    * statements. The SET AUTOCOMMIT lines switch immediate writes, and any other line is buffered.
    * The position arguments are the offset just past this line.
    */
   public void processSQL(String sql, String fileName, long filePointer, int cacheID) throws Throwable
   {

         synchronized (processSQLMonitor)
         {
            // Captures where the previous line ended before overwriting it. Null and blank lines
            // still move this position forward.
            String fileWithThisLine = lastFileName;
            long pointerToThisLine = lastFilePointer;
            int cacheIDWithThisLine = lastCacheID;

            lastFileName = fileName;
            lastFilePointer = filePointer;
            lastCacheID = cacheID;

            if (sql == null)
            {
               return;
            }

            sql = sql.trim();

            if (sql.length() == 0)
            {
               return;
            }

            lastStatementWasCommit = false;

            if ("COMMIT;".equals(sql))
            {
               lastStatementWasCommit = true;
               lastFileCommitPointer = filePointer;
               lastFileCommitName = fileName;
               updateCommitSQLList(filePointer);

               int transactionsBeforeCommit = this.transactionsBeforeCommit;

               if (recoveryProcess)
               {
                  transactionsBeforeCommit = transactionsBeforeCommitForRecovery;
               }

               if (++transactionCount >= transactionsBeforeCommit || timerCommitRequest)
               {
                  if (transactionsBeforeCommit > 0)
                  {
                     Log.debug(CLASSNAME, "processSQL", "Committing SQL statements to database.");
                  }
                  processSQL(fileName, filePointer, cacheID);
                  commitProcessSQLList.clear();
                  transactionCount = 0;
                  timerCommitRequest = false;
               }
               // Zero after a write; otherwise the sum of statements over the transactions still
               // queued.
               sqlListSizeOnLastCommit = 0;
               for (Iterator<CommitSQLObject> iterator = commitProcessSQLList.iterator(); iterator.hasNext();)
               {
                  CommitSQLObject sqlObj = iterator.next();
                  sqlListSizeOnLastCommit += sqlObj.getCommitSQLs().size();
               }
            }
            else if (sql.indexOf("DoArchiving") >= 0)
            {
               lastStatementWasCommit = true;
               // Statements read since the last COMMIT are closed into a transaction ending at the
               // previous line, so they are written before the archiving statement.
               if (processSQLList.size() > 0)
                  updateCommitSQLList(pointerToThisLine);

               if (commitProcessSQLList.size() > 0)
               {
                  Log.notice(CLASSNAME, "processSQL", "Committing SQL statements prior to DoArchiving.");
                  processSQL(fileWithThisLine, pointerToThisLine, cacheIDWithThisLine);
               }

               commitProcessSQLList.clear();

               processSQLList.add(sql);
               updateCommitSQLList(filePointer);
               processSQL(fileName, filePointer, cacheID);
               commitProcessSQLList.clear();

               transactionCount = 0;
               timerCommitRequest = false;
               sqlListSizeOnLastCommit = 0;
            }
            else if ("ROLLBACK;".equals(sql))
            {
               lastStatementWasCommit = true;
               if (sqlListSizeOnLastCommit != 0 && processSQLList.isEmpty())
               {
                  Log.notice(CLASSNAME, "processSQL", "ROLLBACK encountered, but there is nothing to roll back.");
               }
               else
               {
                  Log.notice(CLASSNAME, "processSQL", "Rolling back by removing all cached SQL statements up to the last transaction.");
                  processSQLList.clear();
               }
            }
            else if ("SET AUTOCOMMIT ON;".equals(sql))
            {
               // Honoured only when transactionsBeforeCommit is 0, or during recovery when the
               // recovery batch size is 0; otherwise the line is ignored.
               if ((recoveryProcess && transactionsBeforeCommitForRecovery == 0) || transactionsBeforeCommit == 0)
               {
                  isAutocommitOn = true;
               }
            }
            else if ("SET AUTOCOMMIT OFF;".equals(sql))
            {   
            	if ((recoveryProcess && transactionsBeforeCommitForRecovery == 0) || transactionsBeforeCommit == 0)
               {
                  isAutocommitOn = false;
               }
            }
            else
            {
               processSQLList.add(sql);
               // With autocommit on, the statement is written at once as its own transaction,
               // recording this line's offset.
               if (isAutocommitOn == true)
               {
                  updateCommitSQLList(filePointer);
                  processSQL(fileName, filePointer, cacheID);
                  commitProcessSQLList.clear();
               }
            }
         }

   }

   /**
    * Moves the open statements into a new queued transaction that ends at filePointer. A COMMIT
    * with no statements before it still adds an empty entry, which moves the recorded position
    * forward.
    */
   private void updateCommitSQLList(long filePointer)
   {
      Set<String> processSQLs = new LinkedHashSet<String>();
      processSQLs.addAll(processSQLList);
      CommitSQLObject sqlObj = new CommitSQLObject(filePointer, processSQLs);
      commitProcessSQLList.add(sqlObj);
      processSQLList.clear();
   }


   /**
    * Writes every queued transaction as one JDBC batch, records the position with
    * AdjustTradeFiles, and commits once, so the data and the resume point become durable together.
    * Callers clear the queue afterwards.
    */
   private void processSQL(String fileName, long filePointer, int cacheID) throws Throwable
   {
      long startTime;
      long interval;
      Connection con;
      Statement s;
      List<String> allProcessSqls = new ArrayList<String>();

      startTime = System.currentTimeMillis();

      con = getDatabaseConnection();
      con.setAutoCommit(false);
      s = con.createStatement();
      
      try
      {
         if (commitProcessSQLList.size() > 0)
         {
            for (Iterator<CommitSQLObject> iterator = commitProcessSQLList.iterator(); iterator.hasNext();)
            {
               CommitSQLObject sqlObj = iterator.next();
               allProcessSqls.addAll(sqlObj.getCommitSQLs());
            }

            for (String sqlStr : allProcessSqls)
            {
               // The trailing semicolon is removed before the statement is sent, and "execute X"
               // becomes the JDBC escape "{ call X }"; substring(8) skips "execute" and its space.
               // For example, "execute Proc(1,2);" becomes "{ call Proc(1,2) }".
               if (sqlStr.endsWith(";"))
               {
                  sqlStr = sqlStr.substring(0, sqlStr.length() - 1);
               }

               if (sqlStr.startsWith("execute"))
               {
                  s.addBatch("{ call " + sqlStr.substring(8) + " }");
               }
               else
               {
                  s.addBatch(sqlStr);
               }
 
            }
            s.executeBatch();
         }
         // With no file name, the statements are committed but no position is recorded.
         if (fileName != null)
         {
            callAdjustTradeFiles(con, fileName, filePointer, cacheID);
         }

         con.commit();
       
         if (inDatabaseCommitErrorState)
         {
            Log.notice(CLASSNAME, "tailFile", "Problem resolved. Processing flat file.");
            inDatabaseCommitErrorState = false;
         }
         this.pingStatus = 0;
       
      }
      catch (Throwable e)
      {
         // After rolling back the combined batch, each queued transaction is retried with its own
         // commit. If that also fails, the error state is flagged and the exception reaches
         // processFlatFile; transactions committed before the failing one keep their recorded
         // offsets.
         try
         {
            con.rollback(); // Rollback the batch of sql statements
            doSingleLineCommit(con, fileName);
         }
         catch (Throwable ex)
         {
            inDatabaseCommitErrorState = true;
            throw ex;
         }
         
         if (inDatabaseCommitErrorState)
         {
            Log.notice(CLASSNAME, "tailFile", "Problem resolved. Processing flat file.");
            inDatabaseCommitErrorState = false;
         }
         this.pingStatus = 0;
      }
      finally
      {
         try
         {
            if (s != null)
            {
               s.close();
            }
         }
         catch (Exception ex)
         {
            Log.error(getClass().getName(), "processSQL", ex);
         }
      }
      
      // Callers reset transactionCount only after this returns, so it still holds the number being
      // written. Both running totals were just increased above zero, so the averages never divide
      // by zero.
      if (allProcessSqls.size() > 0 && transactionCount > 0)
      {
         interval = System.currentTimeMillis() - startTime;
         totalSqlStatements += allProcessSqls.size();
         totalTransactions += transactionCount;
         totalCommitTime += interval;

         Log.debug(
                 CLASSNAME,
                 "processSQL",
                 String.format(
                         "transaction count: %d, SQL statement count: %d, write time: %s, average time per transaction: %s, average time per SQL statement: %s, running average time per transaction: %s, running average time per SQL statement: %s",
                         transactionCount, allProcessSqls.size(), formatInterval(interval), formatInterval(interval / transactionCount), formatInterval(interval / allProcessSqls.size()), formatInterval(totalCommitTime / totalTransactions),
                         formatInterval(totalCommitTime / totalSqlStatements)));
      }

   }

   /**
    * Commits each queued transaction separately, recording that transaction's own end offset, so
    * the saved position always matches exactly what has been written.
    */
   private void doSingleLineCommit(Connection conn, String fileName) throws Throwable
   {
      Statement statement = conn.createStatement();

      try
      {
      for (Iterator<CommitSQLObject> iterator = commitProcessSQLList.iterator(); iterator.hasNext();)
      {
         CommitSQLObject sqlObj = iterator.next();
         Set<String> sqls = sqlObj.getCommitSQLs();
         try
         {
            for (String sqlStr : sqls)
            {
               if (sqlStr.endsWith(";"))
               {
                  sqlStr = sqlStr.substring(0, sqlStr.length() - 1);
               }

               if (sqlStr.startsWith("execute"))
               {
                  /* for sprocs with with parameters - the whole call statement 
                   * needs to be in curly braces - '{call <sproc name>(<params>)}' 
                   */
                  statement.addBatch("{ call " + sqlStr.substring(8) + " }");
               }
               else
               {
                  statement.addBatch(sqlStr);
               }

            }

            statement.executeBatch();
            if (fileName != null)
            {
               callAdjustTradeFiles(conn, fileName, sqlObj.getFilePointer(), cacheID);
            }

            conn.commit();

         }
         catch (Throwable e)
         {
            Log.error(CLASSNAME, "doSingleLineCommit", "Error commiting sqls : " + sqls.toString() + "  from file : " + flatFileFile.getName());
            throw e;
         }
      }
      }
      finally
      {
         try
         {
            statement.close();
         }
         catch (Exception ex)
         {
            Log.error(getClass().getName(), "doSingleLineCommit", ex);
         }
      }

   }

   /**
    * Splits milliseconds into minutes, seconds and a remainder; for example, 61001 becomes "(1
    * minute, 1 second, 1 millisecond)".
    */
   private String formatInterval(long interval)
   {
      long minutes = interval / MINUTE_MILLIS;
      interval = interval % MINUTE_MILLIS;
      long seconds = interval / SECOND_MILLIS;
      interval = interval % SECOND_MILLIS;

      return String.format("(%d minute%s, %d second%s, %d millisecond%s)", minutes, minutes == 1 ? "" : "s", seconds, seconds == 1 ? "" : "s", interval, interval == 1 ? "" : "s");
   }

   /**
    * Runs within the caller's open transaction, so the saved position becomes durable only with
    * the caller's commit; lastDBCommitPointer is updated once the call succeeds, before that
    * commit.
    */
   private void callAdjustTradeFiles(Connection con, String fileName, long filePointer, int cacheID) throws Throwable
   {
      CallableStatement cs = null;
      try
      {
         cs = con.prepareCall("Call AdjustTradeFiles(?,?,?)");
         cs.setString(1, fileName);
         cs.setLong(2, filePointer);
         cs.setInt(3, cacheID);
         cs.execute();
         lastDBCommitPointer = filePointer; 
      }
      finally
      {
         try
         {
            if (cs != null)
            {
               cs.close();
               cs = null;
            }
         }
         catch (SQLException sql)
         {
            throw sql;
         }
      }
   }

   private void removeOldFlatFileRecords(Date oldestAcceptableRecord) throws Throwable
   {
      PreparedStatement statement = null;
      try
      {
         Connection con = getDatabaseConnection();
         statement = con.prepareStatement("DELETE FROM FLATFILETBL WHERE LASTMODIFIED < ?");
         statement.setDate(1, new java.sql.Date(oldestAcceptableRecord.getTime()));
         statement.executeUpdate();

         con.commit();
      }
      finally
      {
         try
         {
            if (statement != null)
            {
               statement.close();
            }
         }
         catch (Exception ex)
         {
            Log.error(getClass().getName(), "removeOldFlatFileRecords", ex);
         }
      }
   }

   /**
    * Reads the next value of FLATFILE_SEQ, returning -1 when no row comes back.
    */
   protected int getNextCacheID() throws Throwable
   {
      Statement statement = null;
      ResultSet resultSet = null;
      try
      {
         int cacheID = -1;

         Connection con = getDatabaseConnection();
         statement = con.createStatement();
         statement.execute("SELECT FLATFILE_SEQ.NEXTVAL FROM DUAL");
         resultSet = statement.getResultSet();
         if (resultSet.next())
         {
            cacheID = resultSet.getInt(1);
         }

         return cacheID;
      }
      finally
      {
         try
         {
            if (resultSet != null)
            {
               resultSet.close();
            }
         }
         catch (Exception ex)
         {
            Log.error(getClass().getName(), "getNextCacheID", ex);
         }

         try
         {
            if (statement != null)
            {
               statement.close();
            }
         }
         catch (Exception ex)
         {
            Log.error(getClass().getName(), "getNextCacheID", ex);
         }
      }
   }

   /**
    * Looks up the saved file name and offset for cacheID, returning an empty FlatFileData when no
    * row matches.
    */
   private FlatFileData getFlatFileData(int cacheID) throws Throwable
   {
      Statement statement = null;
      ResultSet resultSet = null;
      try
      {
         FlatFileData flatFileData = new FlatFileData();

         Connection con = getDatabaseConnection();
         statement = con.createStatement();
         statement.execute("SELECT FILENAME, FILEPOINTER FROM FLATFILETBL WHERE CACHEID = " + cacheID);
         resultSet = statement.getResultSet();
         if (resultSet.next())
         {
            flatFileData.setFileName(resultSet.getString(1));
            flatFileData.setFilePointer(resultSet.getLong(2));
         }

         return flatFileData;
      }
      finally
      {
         try
         {
            if (resultSet != null)
            {
               resultSet.close();
            }
         }
         catch (Exception ex)
         {
            Log.error(getClass().getName(), "getFlatFileData ", ex);
         }

         try
         {
            if (statement != null)
            {
               statement.close();
            }
         }
         catch (Exception ex)
         {
            Log.error(getClass().getName(), "getFlatFileData ", ex);
         }
      }
   }

   /**
    * Opens one connection on first use and reuses it until closeDatabaseConnection sets it back to
    * null. A failed attempt sets the error state, so the next success logs that the connection is
    * back.
    */
   private Connection getDatabaseConnection() throws Throwable
   {
      if (connection == null)
      {
         try
         {
            logNotice(CLASSNAME, "getDatabaseConnection", "Connecting to database.");

            String connectionString = PropertyFile.getInstance().getString("TradeDB");
            String userName = PropertyFile.getInstance().getString("TradeDBUsr");
            String password = PropertyFile.getInstance().getString("TradeDBPwd");

            connection = DriverManager.getConnection(connectionString, userName, password);
            
            if (inDatabaseConnectionErrorState)
            {
               Log.notice(CLASSNAME, "getDatabaseConnection", "Database connection established.");
            }
            handleDatabaseConnectionStatusChange(true);

            inDatabaseConnectionErrorState = false;
         }
         catch (Throwable t)
         {
            inDatabaseConnectionErrorState = true;
            throw t;
         }
      }

      return connection;
   }

   /**
    * Empties both SQL buffers under the same lock processSQL uses, then rolls back and closes the
    * connection, ignoring errors, so the next call to getDatabaseConnection reconnects.
    */
   private void closeDatabaseConnection()
   {
      synchronized (processSQLMonitor)
      {
      commitProcessSQLList.clear();
      processSQLList.clear();
      if (connection != null)
      {
         try
         {
            connection.rollback();
         }
         catch (Throwable t)
         {
            // pass
         }

         try
         {
            connection.close();
         }
         catch (Throwable t)
         {
            // pass
         }

         connection = null;
      }
      }
      handleDatabaseConnectionStatusChange(false);
   }

   /**
    * The next updateReader reopens the file and seeks back to flatFilePointer.
    */
   private void closeFlatFileHandle()
   {
      if (raf != null)
      {
         try
         {
            raf.close();
         }
         catch (Throwable t)
         {
            // pass
         }
         finally
         {
            raf = null;
         }
      }
   }

   private void initializeShutdownListener()
   {
      // The default of -1 leaves the shutdown listener off.
      final int port = PropertyFile.getInstance().getTradeMonitorShutdownPort(-1);

      if (port >= 0)
      {
         new Thread(new Runnable()
         {

            @Override
            public void run()
            {
               runShutdownListener(port);
            }

         }).start();
      }
   }

   @SuppressWarnings("static-access")
   private void onCommitTimerEvent() throws Throwable
   {
      synchronized (processSQLMonitor)
      {
         if (commitProcessSQLList.size() > 0)
         {
            Log.debug(CLASSNAME, "onCommitTimerEvent", "Commit timer forcing commit (transaction count = " + transactionCount + ").");
            processSQL(lastFileCommitName, lastFileCommitPointer, lastCacheID);
            commitProcessSQLList.clear();
            transactionCount = 0;
            sqlListSizeOnLastCommit = 0;
            lastStatementWasCommit = true;
         }
      }

   }

   /**
    * Serves one connection at a time, and a line reading exactly "ShutdowN" exits the process. A
    * failed connection is followed by a one-second pause; a failure to bind or accept drops the
    * server socket and retries after one second.
    */
   private void runShutdownListener(final int port)
   {

      while (true)
      {
         ServerSocket serverSocket = null;

         try
         {
            // Only this machine may send the shutdown, unless TM_SHUTDOWN_HOST names another
            // address of it to listen on.
            serverSocket = new ServerSocket(port, 50,
                  InetAddress.getByName(PropertyFile.getInstance().getString("TM_SHUTDOWN_HOST", "localhost")));
            Log.notice(CLASSNAME, "runShutdownListener", "Trade Monitor shutdown process is listening on port: " + port);

            while (true)
            {
               Socket socket = null;
               BufferedReader br = null;
               InputStream socketInputStream = null;
               InputStreamReader inputStreamReader = null;

               try
               {
                  socket = serverSocket.accept();
                  Log.notice(CLASSNAME, "runShutdownListener", "Established connection to shutdown initiator.");

                  socketInputStream = socket.getInputStream();
                  inputStreamReader = new InputStreamReader(socketInputStream);
                  br = new BufferedReader(inputStreamReader);

                  String input = null;
                  while ((input = br.readLine()) != null)
                  {
                     if ("ShutdowN".equals(input))
                     {
                        Log.notice(CLASSNAME, "runShutdownListener", "Trade Monitor shutting down...");
                        IOUtils.closeQuietly(br);
                        IOUtils.closeQuietly(inputStreamReader);
                        IOUtils.closeQuietly(socketInputStream);

                        try
                        {
                           if (socket != null)
                           {
                              socket.close();
                           }
                        }
                        catch (Throwable t)
                        {
                           // pass
                        }

                        System.exit(0);
                     }
                  }
               }
               catch (Throwable t)
               {
                  Thread.sleep(1000);
               }
               finally
               {
                  IOUtils.closeQuietly(br);
                  IOUtils.closeQuietly(inputStreamReader);
                  IOUtils.closeQuietly(socketInputStream);

                  try
                  {
                     if (socket != null)
                     {
                        socket.close();
                     }
                  }
                  catch (Throwable t)
                  {
                     // pass
                  }
               }
            }
         }
         catch (Throwable t)
         {
            try
            {
               Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
               // pass
            }
         }
         finally
         {
            if (serverSocket != null)
            {
               try
               {
                  serverSocket.close();
               }
               catch (Throwable t)
               {
                  // pass
               }
            }
         }
      }
   }

}
