package com.brirador.main.telnet;

import com.brirador.utils.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class TelnetStarter extends TelnetNodeSImpl implements ITelnetStarter
{
private static final String CLASS_NAME							= "TelnetStarter";
public static final String VERSION								= "20110930021230001";
/**
static initializer block logging the class version.
*/
static
{
if(Log.isLogDebug()) Log.info(CLASS_NAME,"static","VERSION={0}",new Object[]{VERSION});
}
private ITelnetProcessor fProcessor;
private volatile boolean fExitFlag;
private Selector fSelector;

public TelnetStarter() {super();}

/**
<font color="blue">
<ul>
<li>Constructor, validates the user and password
</ul>
</font>
*/
public TelnetStarter(String pStringUser,String pStringPassword)
{
super(pStringUser,pStringPassword);
final String lFunctionName						= CLASS_NAME;
final String lFunctionSignature					= lFunctionName+"(String, String)";
if(Log.isLogDebugNot()) Log.debug(CLASS_NAME,lFunctionSignature,">");
try {
try {
initUser(pStringUser,pStringPassword);
} catch(Exception e) {
String lMessage								= "got "+e.getClass()+"! "+e.getMessage();
if(Log.isLogWarning()) Log.warning(CLASS_NAME,lFunctionName,lMessage);
throw new RuntimeException(lMessage,e);
}
} catch (RuntimeException lRuntimeException) {
if(Log.isLogWarning()) Log.warning(CLASS_NAME,lFunctionSignature,
"got {0}! {1}",new Object[]{lRuntimeException.getClass(),lRuntimeException.getMessage()});
throw lRuntimeException;
} catch (Error lError) {
if(Log.isLogWarning()) Log.warning(CLASS_NAME,lFunctionSignature,
"got {0}! {1}",new Object[]{lError.getClass(),lError.getMessage()});
throw lError;
} finally {
if(Log.isLogDebug()) Log.debug(CLASS_NAME,lFunctionSignature,
"this={0}",new Object[]{this});
if(Log.isLogDebugNot()) Log.debug(CLASS_NAME,lFunctionSignature,"<");
}
}

/**
the telnet processor
*/
@Override
public ITelnetProcessor getProcessor() {return fProcessor;}

public Selector getSelector() {return fSelector;}

/**
<font color="blue">
<ul>
<li>Init user
</ul>
</font>
*/
@Override
public void initUser(String pStringUser,String pStringPassword) throws Exception
{
final String lFunctionName						= "initUser";
final String lFunctionSignature					= lFunctionName+"(String, String)";
if(Log.isLogDebugNot()) Log.debug(CLASS_NAME,lFunctionSignature,">");
try {

//Check if user and password matches
if(!StringUtils.equals(pStringUser,getUser()) || !StringUtils.equals(pStringPassword,getPassword()))
{
String lMessage								= "Invalid username/password!";
if(Log.isLogWarning()) Log.warning(CLASS_NAME,lFunctionSignature,lMessage);
throw new Exception(lMessage);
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

/**
the exit flag
*/
public boolean isExitFlag() {return fExitFlag;}

/**
<font color="blue">
<ul>
<li>Main process routine.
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
//How many times to retry binding
int lBindRetryLimit									= 2;
int lBindRetry										= lBindRetryLimit;

//Loop while exit flag is set false and still we have retries remaining
while(!isExitFlag() && lBindRetry>0)
{
if(Log.isLogDebug()) Log.debug(CLASS_NAME,lFunctionSignature,
"Bind retry - {0}",new Object[]{lBindRetry});

//Wait while a processor is set
synchronized (this) {
//If exit flag is set true or processor is null then no point waiting to be notified
if(!isExitFlag() && getProcessor() != null) try {this.wait();} catch (InterruptedException e) {
if(Log.isLogNotice()) Log.notice(CLASS_NAME,lFunctionName,"In synchronized block: ",e);
}
}

//Reset the timeout value
int lTimeout										= getTimeout();

//Proceed if exit flag is set false and we still do not have a processor
if(!isExitFlag() && getProcessor() == null)
{
//True if we managed to successfully bind to socket
boolean lBindedFlag								= false;

//Create the server socket channel
ServerSocketChannel lServerSocketChannel		= null;
try {
lServerSocketChannel							= ServerSocketChannel.open();
lServerSocketChannel.configureBlocking(false);
lServerSocketChannel.socket().bind(new InetSocketAddress(getHost(),getPort()));
lBindedFlag										= true;
//Loop if exit flag is false and we still do not have a processor
while(!isExitFlag() && getProcessor()==null)
{
//Create a selector for accept()
Selector lSelector								= null;
try {
setSelector(lSelector = Selector.open());
//Create the selection key for accept()
SelectionKey lSelectionKey						= null;
try {lSelectionKey									= lServerSocketChannel.register(lSelector, SelectionKey.OP_ACCEPT);
if(Log.isLogDebugNot()) Log.debug(CLASS_NAME,lFunctionSignature,"select to accept ...");
lSelector.select(lTimeout);
Iterator<SelectionKey> lIterator				= lSelector.selectedKeys().iterator();
while(lIterator.hasNext())
{
if(lIterator.next().isAcceptable())
{
SocketChannel lSocketChannel				= null;
if((lSocketChannel=lServerSocketChannel.accept())!=null)
{
new Thread(new TelnetProcessor(this,lSocketChannel)).start();
}
}
lIterator.remove();
}
} finally {
if(lSelectionKey != null) lSelectionKey.cancel();
}
} finally {
if(lSelector != null) try {lSelector.close();
} catch (Exception e) {
if(Log.isLogNotice()) Log.notice(CLASS_NAME,lFunctionName,"finally block :",e);
} finally {lSelector=null;setSelector(null);;}
}
}
lBindRetry										= lBindRetryLimit;
} catch (IOException lIOException) {
if(Log.isLogNotice()) Log.notice(CLASS_NAME,lFunctionName,lIOException);
//Rethrow if we managed to bind or have no retries left
if(lBindedFlag || lBindRetry<=1) throw lIOException;
try {
try {
if(Log.isLogDebug()) Log.debug(CLASS_NAME,lFunctionName,"Sleeping ...");
Thread.sleep(lTimeout);
} catch (InterruptedException e) {
if(Log.isLogNotice()) Log.notice(CLASS_NAME,lFunctionName,"In catch block",e);
}
} finally {
--lBindRetry;
}
} finally {
if(lServerSocketChannel != null)
{
try {
if(Log.isLogDebug()) Log.debug(CLASS_NAME,lFunctionName,"Closing ServerSocketChannel ...");
lServerSocketChannel.close();
} catch(IOException iOException) {
if(Log.isLogNotice()) Log.notice(CLASS_NAME,lFunctionName,iOException);
} finally {
lServerSocketChannel							= null;
}
}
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

/**
the exit flag
*/
public void setExitFlag(boolean pExitFlag) {fExitFlag = pExitFlag;}

/**
<font color="blue">
<ul>
<li>Set the processor
</ul>
</font>
*/
@Override
public synchronized void setProcessor(ITelnetProcessor pIFacelessTelnetProcessor) throws Exception
{
if(!ObjectUtils.equals(fProcessor,pIFacelessTelnetProcessor))
{
if(fProcessor != null) fProcessor.stop();
fProcessor = pIFacelessTelnetProcessor;
Selector lSelector								= getSelector();
if(lSelector != null) lSelector.wakeup();
//Notify all threads of current object
notifyAll();
}
}

/**
the selector used while accept()ing
*/
public void setSelector(Selector pSelector) {fSelector = pSelector;}

/**
<font color="blue">
<ul>
<li>Stop the process
</ul>
</font>
*/
@Override
public void stop() throws Exception
{
final String lFunctionName						= "stop";
final String lFunctionSignature					= lFunctionName+"()";
if(Log.isLogDebugNot()) Log.debug(CLASS_NAME,lFunctionSignature,">");
try {

//Set exit flag to true so that we stop
setExitFlag(true);
setProcessor(null);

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

/**
overriden toString() method
*/
@Override
public String toString()
{
return new ToStringBuilder(this)
.append("processor",fProcessor)
.append("exitFlag",fExitFlag)
.append("selector",fSelector)
.toString();
}

}
