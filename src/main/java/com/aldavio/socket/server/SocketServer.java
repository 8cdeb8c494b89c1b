/*
 * Runs a line-based TCP server on a single port. One ListenerThread accepts one client at a time
 * and passes each received line to a MessageDispatcher, which hands it to the registered FIX and
 * operation listeners; parse errors are logged. For each connection an OutputThread drains
 * outList, the queue that publish fills, and writes each entry as a line. outList is shared by
 * publish and the output threads, and all access goes through synchronization on the list itself.
 */
package com.aldavio.socket.server;

import com.brirador.message.FixDataFactoryProducer;
import com.brirador.utils.Log;
import com.aldavio.message.FixMessageListener;
import com.aldavio.message.OperationMessageListener;
import com.aldavio.message.ParsingResult;
import com.aldavio.socket.MessageDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SocketServer {

    private final int port;
    /**
     * An entry is removed only after it has been written, so messages published while no client is
     * connected wait for the next connection.
     */
    private List<String> outList = new LinkedList<String>();  // outgoing queue
    private ListenerThread listenerThread;
    
    private final String CLASS_NAME = getClass().getName();  // Used by log
    
    private MessageDispatcher dispatcher;
	
	public SocketServer (int port) {
		this.port = port;
		dispatcher = new MessageDispatcher(FixDataFactoryProducer.getFixDataFactory());
	}
    
    public void addFixMessageListener(FixMessageListener listener) {
        dispatcher.addFixListener(listener);
    }
    
    public void addOperationListener(OperationMessageListener listener) {
        dispatcher.addOperationListener(listener);
    }
    
    public void start() {
        listenerThread = new ListenerThread();
        listenerThread.start();
    }
    
    /**
     * Does nothing if start has not been called.
     */
    public void stop() {
        if (null != listenerThread) {
            listenerThread.kill();
        }
    }
    
    public void publish(String output) {
        synchronized (outList) {
            outList.add(output);
            // notifyAll wakes an OutputThread that is blocked waiting on an empty queue.
            outList.notifyAll();
        }
    }
	
    class ListenerThread extends Thread {
        private volatile ServerSocket serverSocket;
        private Socket socket;
        private volatile boolean isAlive = true;

        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(port);
                // Connections are served one after another: the next accept happens only after the
                // current client's stream ends or fails.
                while (isAlive) {
                    // When kill closes serverSocket, the blocked accept throws an IOException,
                    // which leaves the loop through the outer catch.
                    socket = serverSocket.accept();
                    InputStream is = null;
                    BufferedReader br = null;
                    OutputThread outputThread = null;
                    try {
                        outputThread = new OutputThread(socket.getOutputStream());
                        outputThread.start();
                        
                        is = socket.getInputStream();
                        br = new BufferedReader(new InputStreamReader(is));
                        String inputString = null;
                        while ((inputString = br.readLine()) != null) {
                            Log.info(CLASS_NAME, "run", "Received message from SocketServer: "
                                    + inputString);
                            // dispatch returns one result per parsed item; only results marked
                            // WITH_ERROR are logged, and the rest need no handling here.
                            ParsingResult<?>[] result = dispatcher.dispatch(inputString);
                            for (ParsingResult<?> item : result) {
                                if (item.getResultCode() == ParsingResult.ResultCode.WITH_ERROR) {
                                    Log.info(CLASS_NAME, "run", "Error while parsing message "
                                            + item.getRawMessage() + ": " + item.getErrorMessage());
                                }
                            }
                        }
                    }
                    catch (IOException e) {
                        Log.error(CLASS_NAME, "run", "Error listening on InputStream ", e);
                    }
                    finally {
                        IOUtils.closeQuietly(br);
                        IOUtils.closeQuietly(is);
                        if (null != outputThread) {
                            // Each connection gets its own OutputThread, which is stopped here so
                            // that the next client's thread is the only reader of the queue.
                            outputThread.kill();
                        }
            		}
                }
                IOUtils.closeQuietly(serverSocket);
            }
            catch (IOException e) {
                Log.error(CLASS_NAME, "run", "Error while opening the socket or accepting connection", e);
                // After kill, the exception from the closed socket is expected, so the stack trace
                // is printed only while the server is still meant to run.
                if (isAlive) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Closing the client socket as well makes a blocked readLine fail, so the listener can
         * reach the loop check.
         */
        public void kill() {
            isAlive = false;
            if (null != serverSocket) {
                try {
                    serverSocket.close();
                }
                catch (IOException e) {
                    Log.error(CLASS_NAME, "kill", "Error closing the server socket", e);
                }
            }
            if (null != socket) {
                try {
                    socket.close();
                }
                catch (IOException e) {
                    Log.error(CLASS_NAME, "kill", "Error closing the socket connection", e);
                }
            }
        }
    }
	
    class OutputThread extends Thread {
        private PrintWriter out;
        private volatile boolean isAlive = true;

        public OutputThread(OutputStream os) {
            // Auto-flush makes each println go out right away.
            out = new PrintWriter(os, true);  // Create a new PrintWriter with automatic line flushing
        }
        
        @Override
        public void run() {
            try {
                String outputString = null;
                synchronized (outList) {
                    while (outList.size() == 0) {
                        outList.wait();
                    }
                    // The head is read but not removed, so a message that is fetched but never
                    // printed before kill stays queued.
                    outputString = outList.get(0);
                }
                while (isAlive) {
                    out.println(outputString);
                    Log.info(CLASS_NAME, "run", "Sent message from SocketServer: " + outputString);
                    
                    synchronized (outList) {
                        outList.remove(0);
                        while (outList.size() == 0) {
                            outList.wait();
                        }
                        outputString = outList.get(0);
                    }
                }
            }
            catch (InterruptedException ie) {
                Log.error(CLASS_NAME, "run", "Error sending out the message", ie);
            }
            finally {
                out.close();
            }
        }
        
        public void kill() {
            isAlive = false;
            // The interrupt breaks a wait on the empty queue; the thread then leaves through the
            // InterruptedException catch and closes the writer.
            interrupt();
        }
    }
}
