package com.brirador.sahara.server.socket;

import com.brirador.message.CancelReject;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.ListCancelRequest;
import com.brirador.message.ListStatusRequest;
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderList;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.RejectMessage;
import com.brirador.message.ZOrder;
import com.brirador.utils.Log;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SocketServerImpl implements SocketServer {

    public static int clientIDCount;
    private final static String CLASSNAME  = "SocketServerImpl";
    static final String SOH = "\u0001";

    private volatile boolean shouldContinueToAcceptConnections;
    private ServerSocket serverSocket;
    private int portNumber;


    private List listenerList = Collections.synchronizedList(new ArrayList()); //List of AldavioMessageListeners
    public Map clientsMap = Collections.synchronizedMap(new HashMap());


    public SocketServerImpl()
    {
        Log.notice(CLASSNAME, "constructor", "Socket server updated 6.23.03.");
    }

	public void setup(int port) {
        portNumber=port;
        shouldContinueToAcceptConnections = true;
        createServerSocket();

        new Thread(new Runnable()
		{

            public void run() {
                Log.notice(CLASSNAME, "run", "Server socket accept thread started.");
                startClientSocketHandler();
                Log.notice(CLASSNAME, "run", "Server socket accept thread terminated.");
            }

        }).start();

    }

    public void sendMessage(Message msg, String strTo)
	{
        ClientSocketHandler handler = (ClientSocketHandler)clientsMap.get(strTo);

		if (handler==null)
		{
			Log.error(CLASSNAME, "sendMessage", "Unable to send message to unknown client '" + strTo + "'.");
			return;
		}

		try
		{
            handler.sendMessage(msg.toRawString());
        }
		catch(Throwable e)
		{
            Log.error(CLASSNAME, "sendMessage", "Unable to send message to client '" + strTo + "'.", e);
        }
    }


	public void shutdown() {
        dispose();
    }

	void handleMessage(String rawString, String clientIdString)
	{
        // cursory check to see if we care enough to even parse a message

        // pos will be the index of the message type char
        int tagPos = rawString.indexOf(SOH + "35=");
        if (tagPos < 0 || tagPos + 4 >= rawString.length())
            return;
        int pos = tagPos + 4;

        int nType = rawString.charAt(pos);

        switch(nType)
		{
            case 'D':
                onOrder(rawString, clientIdString);
                break;
            case '3':
                onReject(rawString, clientIdString);
                break;
            case 'H':
                onOrderStatus(rawString, clientIdString);
                break;
            case 'F':
                onOrderCancel(rawString, clientIdString);
                break;
            case 'G':
                onOrderReplace(rawString, clientIdString);
                break;
            case '9':
                onCancelReject(rawString, clientIdString);
                break;
            case '6':
                onIOI(rawString, clientIdString);
                break;
            case 'E':
                onOrderList(rawString, clientIdString);
                break;
            case 'M':
                onListStatusRequest(rawString, clientIdString);
                break;
            case 'K':
                onListCancelRequest(rawString, clientIdString);
                break;
            case '8':
                onExecution(rawString, clientIdString);
                break;
        }
    }

    private void onIOI(String rawString, String clientIdString)
    {
        IOI ioi = new IOI(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for(int i=0;i<SIZE;i++)
                ( (AldavioMessageListener) listenerList.get(i) ).onIOIEvent( ioi, clientIdString );
        }
    }

    private void onOrder(String rawString, String clientIdString)
    {
        ZOrder order = new ZOrder(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for(int i=0;i<SIZE;i++)
                ( (AldavioMessageListener) listenerList.get(i) ).onOrderEvent( order, clientIdString );
        }
    }

    private void onOrderStatus(String rawString, String clientIdString)
    {
        OrderStatus ordstat = new OrderStatus(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for(int i=0;i<SIZE;i++)
                ( (AldavioMessageListener) listenerList.get(i) ).onOrderStatusEvent( ordstat, clientIdString );
        }
    }

    private void onOrderCancel(String rawString, String clientIdString)
    {
        OrderCancel ordcan = new OrderCancel(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for (int i=0;i<SIZE;i++)
                ( (AldavioMessageListener) listenerList.get(i) ).onOrderCancelEvent( ordcan, clientIdString );
        }
    }


    private void onExecution(String rawString, String clientIdString)
    {
        Execution exec = new Execution(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for (int i=0;i<SIZE;i++)
                ( (AldavioMessageListener) listenerList.get(i) ).onExecutionEvent( exec, clientIdString );
        }
    }

    private void onCancelReject(String rawString, String clientIdString)
    {
        CancelReject canrej = new CancelReject(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for (int i=0;i<SIZE;i++)
                ((AldavioMessageListener) listenerList.get(i)).onCancelRejectEvent( canrej, clientIdString );
        }
    }

    private void onReject(String rawString, String clientIdString)
    {
        RejectMessage rej = new RejectMessage(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for (int i=0;i<SIZE;i++)
                ((AldavioMessageListener) listenerList.get(i)).onRejectEvent( rej, clientIdString );
        }
    }

    private void onOrderReplace(String rawString, String clientIdString)
    {
        OrderReplace ordReplace = new OrderReplace(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for (int i=0;i<SIZE;i++)
                ((AldavioMessageListener)listenerList.get(i)).onOrderReplaceEvent( ordReplace, clientIdString );
        }
    }


    private void onClientJoined(String clientIdString)
    {
        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for (int i=0;i<SIZE;i++)
                ((AldavioMessageListener) listenerList.get(i)).onClientJoinedEvent(clientIdString);
        }
    }

    void onClientLeft(String clientIdString)
    {
        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for (int i=0;i<SIZE;i++)
                ((AldavioMessageListener) listenerList.get(i)).onClientLeftEvent(clientIdString);
        }
    }


    void onOrderList(String rawString, String clientIdString)
    {
        OrderList orderList = new OrderList(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for (int i=0;i<SIZE;i++)
                ((AldavioMessageListener) listenerList.get(i)).onOrderListEvent( orderList, clientIdString );
        }
    }

    void onListStatusRequest(String rawString, String clientIdString)
    {
        ListStatusRequest listStatusRequest = new ListStatusRequest(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for (int i=0;i<SIZE;i++)
                ( (AldavioMessageListener) listenerList.get(i) ).onListStatusRequestEvent( listStatusRequest, clientIdString );
        }
    }

    void onListCancelRequest(String rawString, String clientIdString)
    {
        ListCancelRequest listCancelRequest = new ListCancelRequest(rawString, SOH);

        synchronized (listenerList)
        {
            int SIZE = listenerList.size();
            for (int i=0;i<SIZE;i++)
                ( (AldavioMessageListener) listenerList.get(i) ).onListCancelRequestEvent( listCancelRequest, clientIdString );
        }
    }

	public void addAldavioMessageListener(AldavioMessageListener pml) {
        listenerList.add(pml);
    }

	public void removeAldavioMessageListener(AldavioMessageListener pml) {
        listenerList.remove(pml);
    }
    private void createServerSocket()
	{
        try
		{
            serverSocket = new ServerSocket(portNumber);

        }
		catch(Throwable e)
		{
            Log.error(CLASSNAME, "createServerSocket", e);
        }
    }

	public void startClientSocketHandler()
	{
        int k = 0;

		while(shouldContinueToAcceptConnections)
		{
            try
			{
                // any Throwable thrown here makes us close and reopen the server socket

                if (serverSocket == null)
				{
                    Thread.sleep(1000);
                    createServerSocket();
                }
                else
				{
                    Socket clientSocket = serverSocket.accept();

					if(clientSocket != null)
					{
                        String key = createUniqueKey();
                        ClientSocketHandler handler = new ClientSocketHandler(this, key ,clientSocket);
                        clientsMap.put(key, handler);
                        onClientJoined(key);
                        new Thread(handler).start();
                    }
                }
            }
			catch(SocketException e)
			{
                if (shouldContinueToAcceptConnections)
				{
                    Log.error(CLASSNAME, "startClientSocketHandler", e);

                    // after repeated socket errors, start the server socket over again
                    if (k++ < 60)
                        continue;

                    // reset counter and attempt to restart server socket and resume listening!
                    k = 0;

                    try
					{
                        try
						{
                            if (serverSocket != null)
                                serverSocket.close();
                        }
						catch(Throwable tt)
						{
                            Log.error(CLASSNAME, "startClientSocketHandler", tt);
                        }
                        serverSocket = null;
                        Thread.sleep(500);
                        createServerSocket();
                    }
					catch(Throwable t)
					{
                        Log.error(CLASSNAME,"startClientSocketHandler",t);
                    }
                }
            }
			catch(Throwable e)
			{
                try
				{
                    try
					{
			
                        if (serverSocket != null)
                            serverSocket.close();
                    }
					catch(Throwable tt)
					{
                        Log.error(CLASSNAME,"startClientSocketHandler", tt);
                    }
                    serverSocket = null;
                    Thread.sleep(500);
                    createServerSocket();
                }
				catch(Throwable t)
				{
                    Log.error(CLASSNAME, "startClientSocketHandler", t);
                }
                Log.error(CLASSNAME,"startClientSocketHandler", e);
            }
        }
    }

    private static synchronized String createUniqueKey()
	{
        return "" + (++clientIDCount);
    }

    public synchronized void dispose()
	{
        shouldContinueToAcceptConnections = false;

        // close all of the clients (which will cause their threads to terminate)
        try
		{
            synchronized(clientsMap)
			{
                Iterator it = clientsMap.values().iterator();
                while(it.hasNext())
				{
                    ClientSocketHandler c = (ClientSocketHandler)it.next();
                    if (c != null) try { c.dispose(); } catch (Throwable t1){}
                }
            }

            // close the server socket

            if(serverSocket != null)
                serverSocket.close();

            serverSocket = null;
        }
		catch(Throwable t) { Log.error(CLASSNAME, "closeAll", t); }
    }

    public void finalize() throws Exception
	{
        dispose();
    }

}
