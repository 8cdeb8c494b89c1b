package com.brirador.sahara.server.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a command's output to its end, so that the command cannot block on a full pipe. Given a
 * pattern and a value, it also looks for a line where the pattern's first group equals the value.
 */
public class StreamGobbler extends Thread {
	private final InputStream in;
	private final Pattern pattern;
	private final String value;
	private boolean matchFound;

	public StreamGobbler(InputStream in) {
		this(in, null, null);
	}

	public StreamGobbler(InputStream in, Pattern pattern, String value) {
		this.in = in;
		this.pattern = pattern;
		this.value = value;
		setDaemon(true);
	}

	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				if (pattern != null) {
					Matcher matcher = pattern.matcher(line);
					if (matcher.find() && matcher.group(1).equals(value)) {
						synchronized (this) {
							matchFound = true;
						}
					}
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Waits until the whole output has been read, then tells whether a line matched.
	 */
	public boolean isMatchFound() throws InterruptedException {
		join();
		synchronized (this) {
			return matchFound;
		}
	}
}
