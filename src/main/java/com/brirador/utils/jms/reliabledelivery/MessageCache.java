package com.brirador.utils.jms.reliabledelivery;

import com.brirador.utils.Directory;
import com.brirador.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes messages to time-named .data files, each with a matching .index file of (sequence number,
 * offset) pairs. Up to maxMessageCount recently used messages stay in memory. On startup, indices
 * are reloaded so sequence numbers continue from the highest found on disk.
 */
public class MessageCache {

	private class HourlyRefreshThread extends Thread {
		public void run() {
			while (true) {
				// Sleep for an hour.
				try {
					// 3600000 ms is one hour.
					Thread.sleep(3600000);
				} catch (InterruptedException e) {
					return;
				}

				// Refresh the cache.
				hourlyRefresh();
			}
		}
	}

	/**
	 * Where one message lives: the data file name without directory, and the byte offset of its
	 * record.
	 */
	private class FileIndice {
		private String fileName;
		private long filePointer;

		public FileIndice(String fileName, long filePointer) {
			this.fileName = fileName;
			this.filePointer = filePointer;
		}

		public String getFileName() {
			return fileName;
		}

		public long getFilePointer() {
			return filePointer;
		}
	}

	private String path;
	private int maxMessageCount;

	/**
	 * -1 makes the first putMessage on an empty cache assign 0.
	 */
	private long largestSequenceNumber = -1;
	private Map<Long, FileIndice> fileIndex = Collections.synchronizedMap(new HashMap<Long, FileIndice>());
	private Map<Long, CachedMessage> messages = Collections.synchronizedMap(new HashMap<Long, CachedMessage>());
	private Map<String, RandomAccessFile> randomAccessFiles = Collections.synchronizedMap(new HashMap<String, RandomAccessFile>());
	private List<Long> sequenceNumbers = Collections.synchronizedList(new ArrayList<Long>());

	private Object writeMonitor = new Object();
	private Object largestSequenceNumberMonitor = new Object();
	private Object readMonitor = new Object();
	private Object dataMonitor = new Object();

	private String saveDataFileName;
	private DataOutputStream saveDataStream;
	private DataOutputStream saveIndexStream;

	private HourlyRefreshThread hourlyRefreshThread;

	/**
	 * Order matters. Expired files are deleted before indices load, so they are never indexed.
	 * Indices set largestSequenceNumber before any new message is numbered.
	 */
	public MessageCache(String path, int maxMessageCount) throws Throwable {
		// Create the message cache directory, if necessary.
		this.path = path;
		this.maxMessageCount = maxMessageCount;
		if (!(new File(path)).exists()) {
			Directory.mkdir(path);
		}

		// Delete old files.
		deleteExpiredFiles();

		// Load indices.
		loadIndices();

		// Open the data files.
		openDataFiles();

		// Create the output files.
		createOutputFile();

		// Create a thread to roll the output files and delete expired ones every hour.
		hourlyRefreshThread = new HourlyRefreshThread();
		hourlyRefreshThread.setDaemon(true);
		hourlyRefreshThread.start();
	}

	/**
	 * Closes the current streams and opens a new .data/.index pair named yyyyMMddHHmmss from the
	 * current time.
	 */
	private void createOutputFile() throws Throwable {
		synchronized (writeMonitor) {
			// Is there an existing save data stream?
			if (saveDataStream != null) {
				// Close the existing stream.
				try {
					saveDataStream.close();
				} catch (Throwable t) {
				} finally {
					saveDataStream = null;
				}
			}

			// Is there an existing save index stream?
			if (saveIndexStream != null) {
				// Close the existing stream.
				try {
					saveIndexStream.close();
				} catch (Throwable t) {
				} finally {
					saveIndexStream = null;
				}
			}

			// Generate the file name base.
			String fileNameBase = generateFileName();

			// Generate the save data file name.
			saveDataFileName = fileNameBase + ".data";

			// Generate the saving file names.
			String fileNameWithPath = path + File.separator + fileNameBase;

			// Open the output streams.
			saveDataStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileNameWithPath + ".data"), 1024 * 1024));
			saveIndexStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileNameWithPath + ".index"), 1024 * 1024));
		}
	}

	/**
	 * Deletes every file in the directory last modified more than 3 hours ago (10,800,000 ms) and
	 * drops index entries pointing at it. Messages already held in memory stay there.
	 */
	private void deleteExpiredFiles() {
		synchronized (writeMonitor) {
			// Enumerate the files in the data directory.
			for (File file : (new File(path)).listFiles()) {
				// Is this file older than 3 hours?
				if (System.currentTimeMillis() - file.lastModified() > (3 * 60 * 60 * 1000)) {
					// Close and forget any read handle for this file.
					synchronized (readMonitor) {
						RandomAccessFile randomAccessFile = randomAccessFiles.remove(file.getName());
						if (randomAccessFile != null) {
							try {
								randomAccessFile.close();
							} catch (IOException e) {
							}
						}
					}

					// Delete the file.
					file.delete();

					// Remove the messages relating to this file.
					String fileName = file.getName();
					Iterator<Map.Entry<Long, FileIndice>> i = fileIndex.entrySet().iterator();
					while (i.hasNext()) {
						// Is this index for this file?
						Map.Entry<Long, FileIndice> entry = i.next();
						FileIndice fileIndice = entry.getValue();
						if (fileName.equals(fileIndice.getFileName())) {
							// Remove this message from the index.
							i.remove();
						}
					}
				}
			}
		}
	}

	private void hourlyRefresh() {
		synchronized (writeMonitor) {
			try {
				// Create a new save file.
				createOutputFile();

				// Delete any expired files.
				deleteExpiredFiles();
			} catch (Throwable t) {
				Log.error("MessageCache", "hourlyRefresh", t);
			}
		}
	}

	private String generateFileName() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return simpleDateFormat.format(new Date());
	}

	public long putMessage(CachedMessage message) throws Throwable {
		// Get a sequence number to store the message under.
		long sequenceNumber = -1;
		synchronized (largestSequenceNumberMonitor) {
			// The pre-increment happens under its own monitor so concurrent callers get distinct
			// numbers.
			sequenceNumber = ++largestSequenceNumber;
		}

		// Add this message to the live data list.
		addRestoredMessage(sequenceNumber, message);

		// The message is cached in memory before the disk write, so getMessage can already return
		// it.
		synchronized (writeMonitor) {
			// Get the current location in the file.
			long position = saveDataStream.size();

			// Save the message.
			saveDataStream.writeLong(sequenceNumber);
			// Record layout: long sequence, int length, body, boolean hasSource, optional UTF
			// source, boolean filter, int target count, then UTF targets. getMessage reads the
			// fields in exactly this order. position was taken before the write, so it is the
			// record's offset.
			saveDataStream.writeInt(message.getBody().length);
			saveDataStream.write(message.getBody());
			if (message.getSource() == null) {
				saveDataStream.writeBoolean(false);
			} else {
				saveDataStream.writeBoolean(true);
				saveDataStream.writeUTF(message.getSource());
			}
			saveDataStream.writeBoolean(message.isFilter());
			saveDataStream.writeInt(message.getTargets().size());
			for (String target : message.getTargets()) {
				saveDataStream.writeUTF(target);
			}
			// The flush puts the record in the file, where getMessage reads it through a separate
			// RandomAccessFile.
			saveDataStream.flush();

			// Save the index data.
			saveIndexStream.writeLong(sequenceNumber);
			// Each index entry is two longs, 16 bytes.
			saveIndexStream.writeLong(position);
			saveIndexStream.flush();

			// Track the position in the file where the message is stored.
			fileIndex.put(sequenceNumber, new FileIndice(saveDataFileName, position));

			// If we've written more than one gb, start another file.
			if (saveDataStream.size() >= (1024 * 1024 * 1024)) {
				// 1024*1024*1024 is 1,073,741,824 bytes. writeMonitor is reentrant, so
				// hourlyRefresh can take it again here.
				hourlyRefresh();
			}
		}
		return sequenceNumber;
	}

	/**
	 * Serves the message from memory, moving it to the most recently used end. Otherwise it reads
	 * the message from disk and caches it. Returns null if the message is unindexed, its file is
	 * gone, the record does not match or it cannot be read.
	 */
	public CachedMessage getMessage(long messageSequenceNumber) {
		// Is the message in memory?
		synchronized (dataMonitor) {
			CachedMessage message = messages.get(messageSequenceNumber);
			if (message != null) {
				// Update the message tracking.
				sequenceNumbers.remove(messageSequenceNumber);
				sequenceNumbers.add(messageSequenceNumber);

				// Return the message.
				return message;
			}
		}

		// Pull the message data from disk.
		byte[] body = null;
		boolean filter = false;
		String source = null;
		Set<String> targets = Collections.synchronizedSet(new HashSet<String>());
		synchronized (readMonitor) {
			// Get the index for the message.
			FileIndice fileIndice = fileIndex.get(messageSequenceNumber);
			if (fileIndice == null) {
				return null;
			}

			try {
				// Get a random access file.
				RandomAccessFile randomAccessFile = randomAccessFiles.get(fileIndice.getFileName());

				// Is the file open?
				if ((randomAccessFile == null) || (randomAccessFile.getFD().valid() == false)) {
					// Remove the existing file, if present.
					randomAccessFiles.remove(fileIndice.getFileName());

					// Open the file.
					File file = new File(path + File.separator + fileIndice.getFileName());
					if (file.exists() == false) {
						return null;
					}
					randomAccessFile = new RandomAccessFile(file, "r");

					// Remember the newly opened file.
					randomAccessFiles.put(fileIndice.getFileName(), randomAccessFile);
				}

				// Start reading at the right location.
				randomAccessFile.seek(fileIndice.getFilePointer());

				// Read the message.
				long sequenceNumber = randomAccessFile.readLong();
				// Rejects an offset that does not point at this message's record.
				if (sequenceNumber != messageSequenceNumber) {
					return null;
				}
				int length = randomAccessFile.readInt();
				body = new byte[length];
				randomAccessFile.readFully(body);
				boolean hasSource = randomAccessFile.readBoolean();
				if (hasSource) {
					source = randomAccessFile.readUTF();
				}
				filter = randomAccessFile.readBoolean();
				int targetCount = randomAccessFile.readInt();
				for (int i = 0; i < targetCount; i++) {
					targets.add(randomAccessFile.readUTF());
				}
			} catch (Throwable t) {
				return null;
			}
		}

		// Save the message.
		CachedMessage message = new CachedMessage(body, filter, source, targets);
		try {
			addRestoredMessage(messageSequenceNumber, message);
		} catch (Throwable t) {
			return null;
		}

		// Return the message.
		return message;
	}

	/**
	 * Keeps sequenceNumbers in access order with the oldest at index 0, and evicts from the front
	 * until at most maxMessageCount remain. The long argument to remove() boxes to Long, so it
	 * removes by value, not by index. With maxMessageCount 0, every message is evicted at once.
	 */
	private void addRestoredMessage(long messageSequenceNumber, CachedMessage message) throws Throwable {
		// Cache this message.
		synchronized (dataMonitor) {
			// Remember the message.
			sequenceNumbers.remove(messageSequenceNumber);
			sequenceNumbers.add(messageSequenceNumber);
			messages.put(messageSequenceNumber, message);

			// Remove messages so we never hold more than we need to hold.
			while (sequenceNumbers.size() > maxMessageCount) {
				// remove(0) takes the int index overload and returns the oldest number.
				long sequenceNumber = sequenceNumbers.remove(0);
				messages.remove(sequenceNumber);
			}
		}
	}

	private void openDataFiles() throws Throwable {
		Log.notice("MessageCache", "openDataFiles", "Opening message data files...");

		// Enumerate the files in the data directory.
		synchronized (readMonitor) {
			for (File file : (new File(path)).listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.indexOf(".data") >= 0;
				}
			})) {
				// Open the file.
				openDataFile(file);
			}
		}

		Log.notice("MessageCache", "openDataFiles", "Message data files open.");
	}

	/**
	 * A failure is logged and the file skipped. getMessage reopens files lazily when it needs
	 * them.
	 */
	private void openDataFile(File file) throws Throwable {
		Log.notice("MessageCache", "openDataFile", "Opening message data file " + file.getName() + ".");

		try {
			// Add the file to the list.
			randomAccessFiles.put(file.getName(), new RandomAccessFile(file, "r"));
		} catch (Throwable t) {
			Log.notice("MessageCache", "openDataFile", "Error encountered while opening message data file.", t);
		}
	}

	private void loadIndices() throws Throwable {
		Log.notice("MessageCache", "loadIndices", "Loading message indices...");

		// Enumerate the files in the index directory.
		synchronized (readMonitor) {
			for (File file : (new File(path)).listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".index");
				}
			})) {
				// Load the indices from this file.
				loadIndices(file);
			}
		}

		Log.notice("MessageCache", "loadIndices", "Message indices loaded.");
	}

	private void loadIndices(File file) throws Throwable {
		Log.notice("MessageCache", "loadIndices", "Loading message indices from " + file.getName() + ".");

		DataInputStream stream = null;
		try {
			// Replace the "index" extension with "data" - there should be a data file that
			// corresponds with the index.
			String fileName = file.getName();
			// Dropping the 5 characters "index" and appending "data" turns "x.index" into
			// "x.data".
			String dataFileName = fileName.substring(0, fileName.length() - 5) + "data";

			// Does the data file exist?
			if ((new File(path + File.separator + dataFileName)).exists() == false) {
				Log.notice("MessageCache", "loadIndices", "Cannot locate " + dataFileName + ".");
				return;
			}

			// Open the file.
			stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

			// Read indices.
			while (stream.available() > 0) {
				// Read the message sequence number.
				long messageSequenceNumber = stream.readLong();

				// Make note of the largest sequence number.
				synchronized (largestSequenceNumberMonitor) {
					// The next putMessage continues from the highest indexed number: if it is 41,
					// the next assigned is 42.
					largestSequenceNumber = Math.max(largestSequenceNumber, messageSequenceNumber);
				}

				// Read the file pointer.
				long filePointer = stream.readLong();

				// Add the index to the list.
				fileIndex.put(messageSequenceNumber, new FileIndice(dataFileName, filePointer));
			}
		} catch (Throwable t) {
			// A truncated index keeps the entries read before the failure.
			Log.notice("MessageCache", "loadIndices", "Error encountered while loading message indices.", t);
		} finally {
			// Close the file.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public long getLargestSequenceNumber() {
		synchronized (largestSequenceNumberMonitor) {
			return largestSequenceNumber;
		}
	}
}
