/*
 * Connects to the host and port from getHost() and getPort(), sends the configured user and
 * password followed by the exit-stop command, and waits until the server closes the connection.
 * Each connection attempt opens its own non-blocking channel and selector, waits with select for a
 * connect, then for reads and writes, and closes both before any retry. Failures before the
 * connection is established are retried after sleeping one timeout; later failures are rethrown.
 */
package com.brirador.main.telnet;

import com.brirador.utils.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class TelnetStopper extends TelnetNodeSImpl
{
public static final String CLASS_NAME							= "TelnetStopper";
public static final String VERSION								= "20110930021230001";
/**
static initializer block logging the class version.
*/
static
{
if(Log.isLogDebug()) Log.info(CLASS_NAME,"static","VERSION={0}",new Object[]{VERSION});
}

public TelnetStopper() {super();}

/**
<font color="blue">
<ul>
<li>Constructor
</ul>
</font>
*/
public TelnetStopper(String pStringUser,String pStringPassword) {super(pStringUser,pStringPassword);}

/**
<font color="blue">
<ul>
<li>Process: connects to the server and sends the stop command
</ul>
</font>
*/
@Override
public void process() throws Exception
{
final String lFunctionName								= "process";
final String lFunctionSignature							= lFunctionName+"()";
if(Log.isLogDebugNot()) Log.debug(CLASS_NAME,lFunctionSignature,">");
try {

// Declared outside the loop so the outer finally block can close and clear each attempt's channel
// before the next one opens.
SocketChannel lSocketChannel								= null;

//Number of attempts to connect server
int lConnectRetry										= 2;

//Loop until we connect to the server(if running) or run out of retries
while(lConnectRetry>0) {

if(Log.isLogDebug()) Log.debug(CLASS_NAME,lFunctionSignature,
"Connect retry - {0}",new Object[]{lConnectRetry});

//Create the socket channel
try {
lSocketChannel										= SocketChannel.open();
lSocketChannel.configureBlocking(false);
int lTimeout										= getTimeout();
lSocketChannel.socket().setSoTimeout(lTimeout);

// Decides in the catch below whether a failure is retried: only failures before finishConnect
// succeeds lead to sleep and retry.
boolean lConnectedFlag								= false;
//Create selector and associate it with socket channel
Selector lSelector									= null;
try {lConnectedFlag									= false;
lSelector											= Selector.open();
SelectionKey lConnectSelectionKey=null;
try {lConnectSelectionKey							= lSocketChannel.register(lSelector,SelectionKey.OP_CONNECT);
lSocketChannel.connect(new InetSocketAddress(getHost(), getPort()));
if(Log.isLogDebugNot()) Log.debug(CLASS_NAME,lFunctionSignature,"select to connect ...");
// Waits at most lTimeout milliseconds (a value of 0 blocks until an event); finishConnect then
// returns false if the connect is still pending.
lSelector.select(lTimeout);
if(!(lConnectedFlag=lSocketChannel.finishConnect()))
{
String lMessage									= "Connection timeout!!!";
if(Log.isLogWarning()) Log.warning(CLASS_NAME,lFunctionSignature,lMessage);
throw new Exception(lMessage);
}
// Three newline-terminated lines: user, password, then the exit-stop command name, encoded with
// the platform default charset.
String lCommand									= getUser()+'\n'+getPassword()+'\n'+
TelnetCommands.EXIT_STOP.commandName()+'\n';
ByteBuffer lWriteBuffer							= ByteBuffer.wrap(lCommand.getBytes());

SelectionKey lReadWriteSelectionKey=null;
try {
// Registering with a selector the channel already uses updates the existing key's interest set, so
// this is the same key as the connect key.
lReadWriteSelectionKey							= lSocketChannel.register(lSelector,
SelectionKey.OP_READ|SelectionKey.OP_WRITE);
int lBytesRead									= 0;
// Runs until read returns -1, meaning the server closed the connection; the command is written
// piece by piece whenever the socket is writable.
while(lSocketChannel.isConnected() && lBytesRead>=0)
{
if(Log.isLogDebugNot()) Log.debug(CLASS_NAME,lFunctionSignature,"select to write or read...");
lSelector.select(lTimeout);
boolean lReadableFlag							= false;
boolean lWritableFlag							= false;
Iterator<SelectionKey> lIterator				= lSelector.selectedKeys().iterator();
while(lIterator.hasNext())
{
SelectionKey lSelectionKey					= lIterator.next();
if(lSelectionKey.isReadable()) lReadableFlag	= true;
if(lSelectionKey.isWritable()) lWritableFlag	= true;
lIterator.remove();
}
if(lReadableFlag)
{
// Each read uses a fresh 80-byte buffer whose contents are discarded; only the count matters,
// because -1 ends the loop.
lBytesRead									= lSocketChannel.read(ByteBuffer.allocate(80));
if(Log.isLogFine()) Log.debug(CLASS_NAME,lFunctionSignature,
"bytesRead={0}",new Object[]{lBytesRead});
}
if(lWritableFlag)
{
if(lWriteBuffer.hasRemaining())
{
if(Log.isLogDebugNot()) Log.debug(CLASS_NAME,lFunctionSignature,"writing ...");
lSocketChannel.write(lWriteBuffer);
}
}
}
// Ends the outer loop once the server has closed the connection after a completed exchange.
lConnectRetry									= 0;
} finally {
if(lReadWriteSelectionKey != null) lReadWriteSelectionKey.cancel();
}
} catch (Exception lException) {
if(Log.isLogNotice()) Log.notice(CLASS_NAME,lFunctionName,
"got {0}! {1}",new Object[]{lException.getClass(),lException.getMessage()});
//Rethrow if we have a connection
if(lConnectedFlag) throw lException;
//Else sleep for some time and then we continue trying to connect
try {
try {
if(Log.isLogDebug()) Log.debug(CLASS_NAME,lFunctionName,"Sleeping ...");
Thread.sleep(lTimeout);
} catch (InterruptedException e) {
if(Log.isLogNotice()) Log.notice(CLASS_NAME,lFunctionName,"In catch block",e);
}
} finally {
// Done in finally so that an interrupted sleep still uses up an attempt.
--lConnectRetry;
}
} finally {
if(lConnectSelectionKey != null) lConnectSelectionKey.cancel();
}
} finally {
// Closed after every attempt, so each retry starts with a new selector and channel.
if(lSelector != null) try {lSelector.close(); lSelector=null;
} catch (IOException e) {
if(Log.isLogNotice()) Log.notice(CLASS_NAME,lFunctionSignature,e);;
lSelector										= null;
}
}
} finally {
if(lSocketChannel != null) try {lSocketChannel.close(); lSocketChannel=null;
} catch (IOException e) {
if(Log.isLogNotice()) Log.notice(CLASS_NAME,lFunctionSignature,"In finally block : ",e);;
lSocketChannel									= null;
}
}
}

} catch (RuntimeException lRuntimeException) {
if(Log.isLogWarning()) Log.warning(CLASS_NAME,lFunctionSignature, "got {0}! {1}",
new Object[]{lRuntimeException.getClass(),lRuntimeException.getMessage()});
throw lRuntimeException;
} catch (Error lError) {
if(Log.isLogWarning()) Log.warning(CLASS_NAME,lFunctionSignature, "got {0}! {1}",
new Object[]{lError.getClass(),lError.getMessage()});
throw lError;
} catch (Exception lException) {
if(Log.isLogDebug()) Log.debug(CLASS_NAME,lFunctionSignature,
"got {0}! {1}",new Object[]{lException.getClass(),lException.getMessage()});
throw lException;
} finally {
if(Log.isLogDebugNot()) Log.debug(CLASS_NAME,lFunctionSignature,"<");
}
}

}
