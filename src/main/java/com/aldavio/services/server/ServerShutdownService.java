/*
 * Makes the server's shutdown process reachable over RMI. start creates a registry at the first
 * configured basket server host and port, exports a new shutdown process object on a second port
 * and binds its stub under a fixed name. stop unbinds that name and unexports the object. The
 * registry and exported object are kept in fields between the two calls, so stop acts only on what
 * start set up.
 */
package com.aldavio.services.server;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.AbstractService;
import com.aldavio.shutdown.client.IShutdown;
import com.aldavio.shutdown.service.BasketServerShutdownProcess;
import com.aldavio.utils.rmi.RMIUtil;

import java.rmi.NotBoundException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class ServerShutdownService extends AbstractService {
    private Registry              rmiRegistry;
    private BasketServerShutdownProcess         shutdown;
    private IShutdown shutdownStub;

    public static final String            SERVICE_NAME = "Shutdown Service";
    private static final String            CLASS_NAME            = ServerShutdownService.class.getName ();

    public ServerShutdownService()
    {
        super( SERVICE_NAME, SERVICE_NAME, "Automatic");
    }

    public void start () throws Exception
    {
        exportShutdownProcess ();
    }

    private void exportShutdownProcess() throws Exception
    {
        try
        {

            final PropertyFile propertyFile = PropertyFile.getInstance();
            // Only the first configured host and port are used; the second port is read with 2151
            // passed to the lookup.
            final String rmiHost = propertyFile.getBasketServerHosts()[0];
            final int rmiPort = PropertyFile.getInstance().getBasketServerPorts()[0];
            final int rmiPort2 = PropertyFile.getInstance().
                    getBasketServerPort2(2151);

            Log.notice(CLASS_NAME, "exportShutdownProcess", "Creating RMI registry at {0}:{1,number,#}:{2,number,#}...",
                new Object[] { rmiHost, rmiPort, rmiPort2 } );

            rmiRegistry = RMIUtil.createRegistry(rmiHost, rmiPort);

            shutdown = new BasketServerShutdownProcess();
            // The object is exported on its own port, separate from the registry port, and the
            // stub is what remote callers receive.
            shutdownStub = (IShutdown) RMIUtil.exportObject( shutdown, rmiPort2 );
            // rebind replaces any earlier binding under this name instead of failing.
            rmiRegistry.rebind("AldavioRemoteObject_Shutdown", shutdownStub);

            Log.notice(CLASS_NAME, "exportShutdownProcess", "Basket Server Shutdown Process exported on port : " + rmiPort +
                       ", with name : " + "AldavioRemoteObject_Shutdown" );

        }
        catch (Exception e)
        {
            // The error is logged and rethrown, so a failed export makes start fail.
            Log.error(CLASS_NAME, "exportShutdownProcess", "Error Starting Server Shutdown Service : " + e.getMessage() );
            throw e;
        }
    }

    public void stop () throws Exception
    {
        Log.notice(CLASS_NAME, "stop", "Stopping Server Shutdown Service..." );

        if ( rmiRegistry != null )
        {
            try
            {
                // A name that is already unbound is only logged, so stop still goes on to
                // unexport.
                rmiRegistry.unbind("AldavioRemoteObject_Shutdown");
            }
            catch (NotBoundException e)
            {
                Log.notice(CLASS_NAME, "stop", "Name was not bound : " + e.getMessage());
            }

            if ( shutdown != null )
            {
                // With force set to false, the object is not unexported while calls to it are
                // pending or in progress.
                UnicastRemoteObject.unexportObject(shutdown, false);
            }
        }
    }
}
