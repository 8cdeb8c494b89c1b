/*
 * Serves one telnet client over a non-blocking SocketChannel. run checks the peer against an
 * allowed-address property, runs a login step and shows the help menu. It then loops: it prompts,
 * reads a line and dispatches the line's first word to a command, until the exit flag is set or
 * reading yields null. readLine feeds bytes from a shared 80-byte buffer through processBuffer, a
 * state machine that drops telnet IAC sequences and ends a line at CR, LF or CRLF. Bytes left
 * after a completed line stay in the buffer for the next call. Reads and writes each wait on their
 * own Selector, bounded by the starter's timeout.
 */
package com.brirador.main.telnet;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class TelnetProcessor implements ITelnetProcessor {

	public static final String CLASS_NAME = TelnetProcessor.class.getSimpleName();
	public static final String VERSION = "20150204163948002";

	static {
		if (Log.isLogDebug()) {
			Log.info(CLASS_NAME, "static", "VERSION={0}", VERSION);
		}
	}

	/**
	 * READING is plain text; READ_IAC follows byte 255; READ_COMMAND waits for the option byte
	 * after a verb; READ_SB skips subnegotiation; EXPECTING_SE follows 255 inside it;
	 * READ_CARRIAGE_RETURN follows byte 13; READ_LINE means a line is complete.
	 */
	private enum READING_STATE {
		READ_LINE, READING, READ_IAC, READ_SB, READ_COMMAND, EXPECTING_SE, READ_CARRIAGE_RETURN
	}

	/**
	 * Leaves the starter and channel null, so the setters must be called before run or readLine.
	 */
	public TelnetProcessor() {
		super();
	}

	public TelnetProcessor(ITelnetStarter pITelnetStarter, SocketChannel pSocketChannel) {
		super();
		final String lFunctionName = CLASS_NAME;
		final String lFunctionSignature = lFunctionName + "(ITelnetStarter, SocketChannel)";
		if (Log.isLogDebugNot()) {
			Log.debug(CLASS_NAME, lFunctionSignature, ">");
		}
		if (Log.isLogDebug()) {
			Log.debug(CLASS_NAME, lFunctionSignature, "[pITelnetStarter, pSocketChannel]={0}", Arrays.asList(
					pITelnetStarter, pSocketChannel));
		}
		try {
			setStarter(pITelnetStarter);
			setSocketChannel(pSocketChannel);
		} catch (RuntimeException e) {
			if (Log.isLogWarning()) {
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
			}
			throw e;
		} catch (Error e) {
			if (Log.isLogWarning()) {
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
			}
			throw e;
		} finally {
			if (Log.isLogDebug()) {
				Log.debug(CLASS_NAME, lFunctionSignature, "this={0}", this);
			}
			if (Log.isLogDebugNot()) {
				Log.debug(CLASS_NAME, lFunctionSignature, "<");
			}
		}

	}

	private ITelnetStarter fStarter;
	
	private SocketChannel fSocketChannel;
	/**
	 * Kept in read mode between calls, so its position and limit mark the bytes not yet processed.
	 */
	private ByteBuffer fBuffer;
	/**
	 * Volatile so that a stop() made on another thread is seen at the run loop's next check.
	 */
	private volatile boolean fExitFlag = false;
	/**
	 * Command name to command; stays null until setProcessors or the first getTelnetCommand builds
	 * it.
	 */
	private Map<String, TelnetCommands> telnetCommands;
	
	
	public ByteBuffer getBuffer() {
		final ByteBuffer lBuffer;
		if (fBuffer == null) {
			// Flipping a new buffer sets its limit to 0 (position 0, limit 80 becomes limit 0), so
			// the first readLine finds nothing to process and goes straight to the socket.
			fBuffer = lBuffer = (ByteBuffer) ByteBuffer.allocate(80).flip();
		} else {
			lBuffer = fBuffer;
		}
		return lBuffer;
	}

	public Socket getSocket() {
		return getSocketChannel().socket();
	}
	
	/**
	 * <p>
	 * Accessor for the socketChannel attribute.
	 * </p>
	 * 
	 * @return an object of {@link java.nio.channels.SocketChannel} type.
	 */
	public SocketChannel getSocketChannel() {
		return fSocketChannel;
	}

	
	/**
	 * 
	 * {@inheritDoc}
	 * 
	 */
	public ITelnetStarter getStarter() {
		return fStarter;
	}
	
	/**
	 * <p>getTimeout.</p>
	 *
	 * @return int value, corresponding to timeout - the max time to wait - in milliseconds.
	 * @throws Exception if any.
	 */
	private int getTimeout() throws Exception {
		return getStarter().getTimeout();
	}

	/**
	 * Accessor for the fExitFlag attribute.
	 * 
	 * @return the fExitFlag (type boolean) attribute value.
	 */
	public boolean isExitFlag() {
		return fExitFlag;
	}

	/**
	 * Consumes bytes from the buffer's position until a line completes or the buffer is empty. It
	 * returns the state reached so the caller can resume mid-sequence after the next socket read.
	 * Line text goes to pStringBuilderLine and telnet command words to pStringBuilderCommand.
	 */
	private READING_STATE processBuffer(StringBuilder pStringBuilderLine, StringBuilder pStringBuilderCommand,
			READING_STATE pREADING_STATE) {
		final String lFunctionName = "processBuffer";
		final String lFunctionSignature = lFunctionName + "(StringBuilder, StringBuilder, READING_STATE)";
		READING_STATE ret = pREADING_STATE;
		try {
			final ByteBuffer lBuffer = getBuffer();
			int lbyteInt;
			// Stopping at READ_LINE leaves any later bytes unread in the buffer for the next
			// readLine.
			while (ret != READING_STATE.READ_LINE && lBuffer.hasRemaining()) {
				boolean lCommandFlag = true;
				// The mark lets a byte seen after CR be pushed back with reset when it is not LF.
				lBuffer.mark();
				lbyteInt = (int) lBuffer.get();
				// Bytes are signed, so 0xFF reads as -1; adding 256 gives 255, the IAC value.
				if (lbyteInt < 0) {
					lbyteInt += 256;
				}
				switch (ret) {
				case READING:
					// Only bytes other than 255, 13 and 10 reach the line. Each byte value becomes
					// a char code with no charset decoding, and CR and LF never appear in the
					// returned text.
					lCommandFlag = lbyteInt == 255;
					ret = lCommandFlag ? READING_STATE.READ_IAC
							: lbyteInt == 13 ? READING_STATE.READ_CARRIAGE_RETURN
									: lbyteInt == 10 ? READING_STATE.READ_LINE : READING_STATE.READING;
					if (ret == READING_STATE.READING) {
						pStringBuilderLine.append((char) lbyteInt);
					}
					break;
				case READ_CARRIAGE_RETURN:
					// The byte after a CR is not a command byte, so nothing is added to the
					// command text.
					lCommandFlag = false;
					// For "ab\r\n" the LF is swallowed with the CR. For "ab\rc" the 'c' is put
					// back and becomes the first byte of the next line.
					if (lbyteInt != 10) {
						// put back to re-read
						lBuffer.reset();
					}
					ret = READING_STATE.READ_LINE;
					break;
				case READ_SB:
					// lCommandFlag stays true here, so skipped subnegotiation bytes are also
					// appended to the command text.
					if (lbyteInt == 255) {
						ret = READING_STATE.EXPECTING_SE;
					}
					break;
				// After IAC, 250 (SB) starts subnegotiation. 251 to 254 are taken as a verb, and
				// the next byte as its option, before plain reading resumes. Any other byte is a
				// two-byte command, after which plain reading resumes at once. Inside
				// subnegotiation, IAC then 240 (SE) ends it, and anything else goes back to
				// skipping.
				default:
					ret = ret == READING_STATE.READ_COMMAND ? READING_STATE.READING
							: (ret == READING_STATE.READ_IAC ? (lbyteInt == 250 ? READING_STATE.READ_SB
									: lbyteInt >= 251 && lbyteInt <= 254 ? READING_STATE.READ_COMMAND
											: READING_STATE.READING) : lbyteInt == 240 ? //SE Subnegotiation End
									READING_STATE.READING : READING_STATE.READ_SB);
					break;
										
				}
				// Trace for 255 253 1. 255 gives READ_IAC and "IAC". 253 gives READ_COMMAND and
				// "IAC DO". 1 returns to READING and appends "ECHO", and the text is then cleared
				// below. Names depend only on the byte value, so 1 reads "ECHO" in any position.
				if (lCommandFlag) {
					pStringBuilderCommand
							.append(pStringBuilderCommand.length() > 0 ? ' ' : "")
							.append(lbyteInt == 1 ? "ECHO" : lbyteInt == 251 ? "WILL" : lbyteInt == 252 ? "WONT"
									: lbyteInt == 253 ? "DO"
											: lbyteInt == 254 ? "DONT" : lbyteInt == 255 ? "IAC"
													: CharUtils.isAsciiPrintable((char) lbyteInt) ? CharUtils
															.toString((char) lbyteInt) : Integer.toString(lbyteInt));

					// Clearing on return to plain reading starts the next sequence with empty
					// text.
					if (ret == READING_STATE.READING) {
						pStringBuilderCommand.setLength(0);
					}
				}
			}
			return ret;
		} catch (RuntimeException e) {
			if (Log.isLogWarning()) {
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
			}
			throw e;
		} catch (Error e) {
			if (Log.isLogWarning()) {
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String readLine() throws Exception {
		// Existing buffer bytes are drained first; the socket is waited on only if they do not
		// finish a line.
		final String lFunctionSignature = "readLine()";
		final StringBuilder lStringBuilderLine = new StringBuilder();
		final StringBuilder lStringBuilderCommand = new StringBuilder();
		READING_STATE lState = processBuffer(lStringBuilderLine, lStringBuilderCommand, READING_STATE.READING);
		if (lState != READING_STATE.READ_LINE) {
			SocketChannel lSocketChannel = getSocketChannel();
			if (lSocketChannel != null && lSocketChannel.isConnected()) {
				Selector lSelector = null;
				try {
					int lTimeout = getTimeout();
					SelectionKey lSelectionKey = null;
					try {
						// Registration needs a non-blocking channel, which run sets up. A fresh
						// selector is used per call, and its key is cancelled and the selector
						// closed in the finally blocks.
						lSelectionKey = lSocketChannel.register(lSelector = Selector.open(), SelectionKey.OP_READ);
						int lBytesRead = 0;
						// The loop ends on disconnect, on end of stream (read returns -1) or once
						// a line is complete. A read of 0 bytes just waits again.
						while (lSocketChannel.isConnected() && lBytesRead >= 0 && lState != READING_STATE.READ_LINE) {
							Log.debug(CLASS_NAME, lFunctionSignature, "select to read ...");
							// The timeout is in milliseconds; a select with no ready key returns
							// null at once. With a timeout of 0, select blocks without limit. The
							// log divides by 1000, so 60000 is reported as 60 seconds.
							if (lSelector.select(lTimeout) > 0) {
								boolean lReadableFlag = false;
								Iterator<SelectionKey> lIterator = lSelector.selectedKeys().iterator();
								while (lIterator.hasNext()) {
									SelectionKey lSelectionKeyLoop = (SelectionKey) lIterator.next();
									if (lSelectionKeyLoop.isReadable()) {
										lReadableFlag = true;
									}
									// Each key is removed so it is not reported again by the next
									// select.
									lIterator.remove();
								}
								if (lReadableFlag) {
									final ByteBuffer lBuffer = getBuffer();
									// Clearing loses nothing, because processBuffer returns with
									// bytes left only at READ_LINE, and that ends this loop.
									lBuffer.clear();
									lBytesRead = lSocketChannel.read(lBuffer);
									if (lBytesRead > 0) {
										lBuffer.flip();
										lState = processBuffer(lStringBuilderLine, lStringBuilderCommand, lState);
									} else if (lBytesRead < 0) {
										Log.notice(CLASS_NAME, lFunctionSignature, "End of stream.");
									}
								}
							} else {
								if (Log.isLogNotice()) {
									Log.notice(CLASS_NAME, lFunctionSignature, "No activity for {0} seconds. Exiting.",
											lTimeout / 1000);
								}
								return null;
							}
						}
					} finally {
						if (lSelectionKey != null) {
							lSelectionKey.cancel();
						}
					}

				} finally {
					if (lSelector != null) {
						try {
							lSelector.close();
						} catch (IOException e) {
							if (Log.isLogNotice()) {
								Log.notice(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
							}
						}
					}
				}
			}
		}
		// Without a complete line, for example at end of stream or after disconnect, partial text
		// is dropped and null is returned.
		final String ret = lState == READING_STATE.READ_LINE ? lStringBuilderLine.toString() : null;
		return ret;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		final String lFunctionSignature = "run()";
		try {
			final ITelnetStarter lStarter = getStarter();
			try {
				SocketChannel lSocketChannel = null;
				try {
					lSocketChannel = getSocketChannel();
					// Non-blocking mode is required for the selector registrations in readLine and
					// write.
					lSocketChannel.configureBlocking(false);
					Socket lSocket = null;
					try {
						lSocket = lSocketChannel.socket();
						lSocket.setSoTimeout(lStarter.getTimeout());
						InetAddress lInetAddress = lSocket.getInetAddress();
						Log.notice(CLASS_NAME, lFunctionSignature, "Connecting from {0}", lInetAddress);
						PropertyFile lPropertyFile = PropertyFile.getInstance();
						// The old property name is used only when the new one is absent (null). A
						// blank value skips the check entirely, so any peer is accepted.
						String lAddessString = lPropertyFile.getProperty(PROPERTY_ADDRESS);
						if (lAddessString == null) {
							lAddessString = lPropertyFile.getProperty(OLD_PROPERTY_ADDRESS);
						}
						if (StringUtils.isNotBlank(lAddessString)) {
							List<String> lListString = Arrays.asList(lAddessString.split("\\s*,\\s*"));
							if (Log.isLogInfo()) {
								Log.info(CLASS_NAME, lFunctionSignature, "Allowed list: {0}", lListString);
							}
							String lHostAddress = lInetAddress.getHostAddress();
							String lHostName = lInetAddress.getHostName();
							Log.debug(CLASS_NAME, lFunctionSignature, "hostAddress={0}, hostName={1}", lHostAddress,
									lHostName);
							if (!(lListString.contains(lHostAddress) || lListString.contains(lHostName))) {
								final String lMessage = "Incorrect address! " + lInetAddress;
								Log.warning(CLASS_NAME, lFunctionSignature, lMessage);
								// The exception is caught at the outer catch and logged. The
								// finally blocks still close the socket and channel and release
								// the starter's processor reference.
								throw new Exception(lMessage);
							}
						}

						LoginCommandProcessor lLoginCommandProcessor = new LoginCommandProcessor(this);

						lLoginCommandProcessor.process();

						Log.notice(CLASS_NAME, lFunctionSignature, "logged in successfully");

						// The flag is checked after login, so anything that set it during login
						// skips the menu and the loop.
						if (!isExitFlag()) {
							String menu = getTelnetCommand(TelnetCommands.HELP.commandName()).process(null, fStarter);
							Log.debug(CLASS_NAME, lFunctionSignature, "Response to console : {0}", menu);
							writeLine("\r\n" + menu);
							while (!isExitFlag()) {
								write("> ");
								String lInputString = readLine();
								Log.notice(CLASS_NAME, lFunctionSignature, "Input Command : {0}", lInputString);
								// A null line (timeout, end of stream or disconnect) ends the
								// session. Blank lines are ignored and prompt again.
								if (lInputString == null) {
									stop();
								} else if (StringUtils.isNotBlank(lInputString)) {
									// "get  x y" becomes [get, x, y]. The first word selects the
									// command, and the whole array, name included, is passed as
									// arguments.
									final String[] lStrings = lInputString.trim().split("\\s+");
									try {
										// For an unknown name, getTelnetCommand writes an error
										// and returns the help command, which then runs with the
										// user's arguments. Any exception is reported to the
										// client and the loop continues.
										String lResult = getTelnetCommand(lStrings[0]).process(
												Arrays.asList(lStrings), fStarter);

										Log.notice(CLASS_NAME, lFunctionSignature, "Response to console : {0}",
												lResult);
										writeLine(lResult);
									} catch (Exception e) {
										String lMessage = "got " + e.getClass() + "! " + e.getMessage();
										Log.error(CLASS_NAME, lFunctionSignature, lMessage, e);
										writeLine(lMessage);
									}
								}
							}
						}
						// write does nothing when the channel is no longer connected.
						writeLine("Bye!");
					} finally { // lSocket
						if (lSocket != null) {
							try {
								lSocket.close();
							} catch (IOException e) {
								Log.notice(CLASS_NAME, lFunctionSignature, e);
							}
						}
					}
				} finally { // lSocketChannel
					if (lSocketChannel != null) {
						try {
							lSocketChannel.close();
						} catch (IOException e) {
							Log.notice(CLASS_NAME, lFunctionSignature, e);
						}
					}
				}
			} finally { // lStarter
				// The reference is cleared only if the starter still points to this processor, so
				// a newer processor is left in place.
				if (lStarter.getProcessor() == this) {
					lStarter.setProcessor(null);
				}
			}
		} catch (Exception e) {
			Log.notice(CLASS_NAME, lFunctionSignature, e);
		}
	}

	public void setBuffer(ByteBuffer pByteBuffer) {
		fBuffer = pByteBuffer;
	}

	/**
	 * Mutator for the fExitFlag attribute.
	 * 
	 * @param pboolean
	 *            the new exit flag value.
	 */
	public void setExitFlag(boolean pboolean) {
		this.fExitFlag = pboolean;
	}

	public void setProcessors(Map<String, TelnetCommands> pMapStringTelnetCommands) {
		telnetCommands = pMapStringTelnetCommands;
	}

	/**
	 * <p>
	 * Mutator for the socketChannel attribute.
	 * </p>
	 * 
	 * @param pSocketChannel
	 *            an object of {@link java.nio.channels.SocketChannel} type.
	 */
	public void setSocketChannel(SocketChannel pSocketChannel) {
		fSocketChannel = pSocketChannel;
	}

	/**
	 * <p>Setter for the field <code>starter</code>.</p>
	 *
	 * @param pITelnetStarter a {@link com.brirador.main.telnet.ITelnetStarter} object.
	 */
	public void setStarter(ITelnetStarter pITelnetStarter) {
		fStarter = pITelnetStarter;
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop() {
		this.setExitFlag(true);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		final ToStringBuilder lToStringBuilder = new ToStringBuilder(this)
				.append("starter", fStarter, false)
				.append("socketChannel", fSocketChannel)
				.append("buffer", fBuffer)
				.append("exitFlag", fExitFlag)
				.append("commands", telnetCommands);
		return lToStringBuilder.toString();			
	}

	/**
	 * {@inheritDoc}
	 */
	public void write(byte[] pbytes) throws Exception {
		final String lFunctionName = "write";
		final String lFunctionSignature = lFunctionName + "(pbytes)"; 
		try {
			final ByteBuffer lBuffer = ByteBuffer.wrap(pbytes);
			final SocketChannel lSocketChannel = getSocketChannel();
			if (lSocketChannel != null && lSocketChannel.isConnected()) {
				Selector lSelector = null;
				try {
					lSelector = Selector.open();
					SelectionKey lSelectionKey = null;
					try {
						lSelectionKey = lSocketChannel.register(lSelector, SelectionKey.OP_WRITE);
						while (lSocketChannel.isConnected() && lBuffer.hasRemaining()) {
							if (lSelector.select(getTimeout()) == 0) {
								throw new IOException("No write activity within the timeout.");
							}
							Iterator<SelectionKey> lIterator = lSelector.selectedKeys().iterator();
							while (lIterator.hasNext()) {
								lIterator.next();
								lIterator.remove();
								if (lSelectionKey.isWritable()) {
									lSocketChannel.write(lBuffer);
								}
							}
						}
					} finally {
						if (lSelectionKey != null) {
							lSelectionKey.cancel();
						}
					}
				} finally {
					if (lSelector != null) {
						try {
							lSelector.close();
						} catch (IOException e) {
							if (Log.isLogNotice()) {
								Log.notice(CLASS_NAME, lFunctionSignature, "finally block : ", e);
							}
						}
						lSelector = null;
					}					
				}
			}
		
		} catch (RuntimeException e) {
			if (Log.isLogWarning()) {
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
			}
			throw e;
		} catch (Error e) {
			if (Log.isLogWarning()) {
				Log.warning(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
			}
			throw e;
		} catch (Exception e) {
			if (Log.isLogDebug()) {
				Log.debug(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void write(String pString) throws Exception {
		// String.getBytes uses the platform default charset.
		write(pString.getBytes());
	}

	/**
	 * <p>writeLine.</p>
	 *
	 * @param pObject a {@link java.lang.Object} object.
	 * @throws Exception if any.
	 */
	private void writeLine(Object pObject) throws Exception {
		// Appends CRLF; a null argument is written as "null".
		write(pObject + "\r\n");
	}

	private static final String PROPERTY_ADDRESS = "Telnet_Allowed_IPs";
	private static final String OLD_PROPERTY_ADDRESS = "Faceless_Telnet_Allowed_IPs";
	private static final int TELNET_SE = 240;
	private static final int TELNET_SB = 250;

	/**
	 * On the first call without a map from setProcessors, builds the map from the starter's list;
	 * a later duplicate name replaces an earlier one. The map is then reused even if the starter's
	 * list changes. An unknown name writes an error line and returns the help entry, which is null
	 * if help is not in the map.
	 */
	public TelnetCommands getTelnetCommand(String pString) throws Exception {
		final String lFunctionName = "getTelnetCommand";
		final String lFunctionSignature = lFunctionName + "(pString)";

		TelnetCommands ret = null;
		
		if (Log.isLogDebug()) {
			Log.debug(CLASS_NAME, lFunctionSignature, "[pString]={0}", Arrays.asList(pString));
		}
		
		try {
			
			List<TelnetCommands> commands = fStarter.getCommands();

			if (telnetCommands == null) {
				telnetCommands = new HashMap<String, TelnetCommands>();
				for (int i = 0; i < commands.size(); i++) {
					telnetCommands.put(commands.get(i).commandName(), commands.get(i));
				}
			} 
			ret = telnetCommands.get(pString);
			if (ret == null) {
				String error = "Invalid Command. Please see following menu.";
				Log.debug(CLASS_NAME, lFunctionSignature, "response to console: " +error);
				writeLine(error);
				ret = telnetCommands.get(TelnetCommands.HELP.commandName());
			}
			return ret;
		} catch (Exception e) {
			if (Log.isLogDebug()) {
				Log.debug(CLASS_NAME, lFunctionSignature, "got {0}! {1}", e.getClass(), e.getMessage());
			}
			throw e;
		}
	}

}
