/*
 * Exports a strategy server shutdown process over RMI through one shared instance, the same way
 * the basket server shutdown service does but without the service lifecycle. exportShutdownProcess
 * creates the registry, exports the process object on a second port and binds its stub under a
 * fixed name. unexportShutDownProcess undoes both, and does nothing unless an export has set the
 * registry field.
 */
package com.aldavio.services.server;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.shutdown.client.IShutdown;
import com.aldavio.shutdown.service.StartegyServerShutDownProcess;
import com.aldavio.utils.rmi.RMIUtil;

import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class StrategyServerShutDownService
    {
    	private Registry              rmiRegistry;
    	private StartegyServerShutDownProcess         shutdown;
    	private IShutdown shutdownStub;

    	public static final String            SERVICE_NAME = "Shutdown Service";
    	private static final String            CLASS_NAME            = StrategyServerShutDownService.class.getName ();

    	/**
    	 * Created at class load; getInstance returns it and the private constructor prevents any
    	 * other instance.
    	 */
    	private static final StrategyServerShutDownService stratShutDownService = new StrategyServerShutDownService();



    	public void exportShutdownProcess() throws Exception
    	{
    		try
    		{
    			final PropertyFile propertyFile = PropertyFile.getInstance();
    			final String rmiHost = propertyFile.getBasketServerHosts()[0];
    			// Unlike the basket server service, the registry port comes from the
    			// BasketServer_PORT property, with 2150 passed as the default.
    			final int rmiPort = PropertyFile.getInstance().getInteger("BasketServer_PORT", 2150);
    			final int rmiPort2 = PropertyFile.getInstance().
    			getBasketServerPort2(2151);



    			Log.notice(CLASS_NAME, "exportShutdownProcess", "Creating RMI registry at {0}:{1,number,#}:{2,number,#}...",
    					new Object[] { rmiHost, rmiPort, rmiPort2 } );

    			rmiRegistry = RMIUtil.createRegistry(rmiHost, rmiPort);

    			shutdown = new StartegyServerShutDownProcess();
    			shutdownStub = (IShutdown) RMIUtil.exportObject( shutdown, rmiPort2 );
    			// rebind overwrites any stub already bound under this name in the registry.
    			rmiRegistry.rebind("AldavioRemoteObject_Shutdown", shutdownStub);

    			Log.notice(CLASS_NAME, "exportShutdownProcess", "Strategy Server Shutdown Process exported on port : " + rmiPort2 +
    					", with name : " + "AldavioRemoteObject_Shutdown" );

    		}
    		catch (Exception e)
    		{
    			Log.error(CLASS_NAME, "exportShutdownProcess", "Error Starting Server Shutdown Service : " + e.getMessage() );
    			// Logged and rethrown, so the caller sees the export failure.
    			throw e;
    		}
    	}




    	private StrategyServerShutDownService ()
    	{
    	}

    	//-----------------------------------------------------------------------------
    	public static StrategyServerShutDownService getInstance ()
    	{
    		return stratShutDownService;
    	}



    	public void unexportShutDownProcess() 
    	{
    		Log.notice(CLASS_NAME, "stop", "Stopping Server Shutdown Service..." );

    		// If the registry was never created there is nothing to undo, and the method returns
    		// quietly.
    		if ( rmiRegistry != null )
    		{
    			try {
    				// Unbind failures, including a name that was never bound, only print a stack
    				// trace and do not stop the unexport below.
    				rmiRegistry.unbind("AldavioRemoteObject_Shutdown");
    			} catch (AccessException e) {
    				e.printStackTrace();
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			} catch (NotBoundException e) {
    				e.printStackTrace();
    			}

    			if ( shutdown != null )
    			{
    				try {
    					// An object that is not exported raises NoSuchObjectException, which is
    					// printed and swallowed, so this method throws no checked exceptions.
    					UnicastRemoteObject.unexportObject(shutdown, false);
    				} catch (NoSuchObjectException e) {
    					e.printStackTrace();
    				}
    			}
    		}

    	}

    }
