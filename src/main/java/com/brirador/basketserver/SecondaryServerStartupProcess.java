/*
 * Runs a secondary Basket Server as a lazily built singleton, created and initialized on the first
 * getInstance call, which main makes. Its protected overrides force settings (trade monitor off,
 * in-process protocol driver, loopback telnet default), start the secondary service registry, and
 * connect to the primary through a ClientSideRMIJMSDriver, retrying every second until an attempt
 * succeeds. After connecting, order-ID generation is switched to a SecondaryServerClorderID built
 * on that driver. activateSecondary later drops the primary link and connects to FIX itself.
 * shutDownSecondary closes both connections and exits the process.
 */
package com.brirador.basketserver;

import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.Log;
import com.brirador.utils.Sleeper;
import com.brirador.utils.StringUtils;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.ClorderID;
import com.brirador.zclasses.SecondaryServerClorderID;
import com.brirador.zclasses.UserProfile;
import com.aldavio.services.server.SecondaryServerServiceRegistry;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SecondaryServerStartupProcess extends ServerStartupProcess {

    /**
     * Created and initialized only inside the synchronized getInstance, so init runs at most once
     * for the process.
     */
    private static SecondaryServerStartupProcess singleton;
    /**
     * Becomes true only after connectToFix returns. It blocks repeat activation and tells
     * shutDownSecondary whether there is a FIX connection to shut down.
     */
    private boolean secondaryActivated = false;

    private SecondaryServerStartupProcess() {
        super();
    }

    public static synchronized SecondaryServerStartupProcess getInstance() {
        if (singleton == null) {
            singleton = new SecondaryServerStartupProcess();
            // init runs after the field is assigned, so a getInstance call made by the same thread
            // during init gets this object instead of building a second one.
            singleton.init();
        }
        return singleton;
    }

    protected void updateProperties() {

        PropertyFile props = PropertyFile.getInstance();
        
        // Written on every run, replacing any value from the property file.
        props.setProperty("TM_ENABLED", "false");
        
        // Selects ServerSideInProcDriver by class name; most of that driver's callbacks do
        // nothing.
        props.setProperty("BasketServer_PROTOCOL",
                "com.brirador.basketserver.ServerSideInProcDriver");
        
        String telnet = props.getProperty("Telnet_Port");
        // Fills in the loopback default only when Telnet_Port is unset or blank. A configured
        // value is kept.
        if (StringUtils.isNullOrWhitespace(telnet)) {
            props.setProperty("Telnet_Port", "127.0.0.1:12152");
        }        
    }

    protected void initApplicaion() {
        initStartApplication(false);
    }

    protected void startService() {
        SecondaryServerServiceRegistry.getInstance().start();
    }

    /**
     * Loops with no attempt limit, so it returns only after a pass completes without throwing, and
     * then always returns true. Any Throwable from driver setup, connect, the collections request
     * or ID setup is logged, followed by a one-second pause.
     */
    protected boolean connectToPrimary() {

        Log.notice(getClass().getName(), "connectToPrimary",
                "Connecting to primary Basket Server.");

        IntraserverProcessor intraserverProcessor = IntraserverProcessor
                .getInstance();

        boolean success = false;

        do {

            try {
                // The driver is kept once init() has succeeded. Later retries reuse it and only
                // call connect() again.
                if (clientSideRMIJMSDriver == null) {

                    ClientSideRMIJMSDriver driver = new ClientSideRMIJMSDriver(
                            intraserverProcessor);

                    // Identifies this connection to the primary by the current user profile's sub
                    // ID and comp ID plus a secondaryServer flag of "true".
                    Map clientID = new HashMap();
                    UserProfile userProfile = ZConnection.getInstance()
                            .getUserProfile();
                    clientID.put("subid", userProfile.getSubId());
                    clientID.put("compid", userProfile.getCompId());
                    clientID.put("secondaryServer", "true");

                    driver.init(clientID);
                    // Stored only after init returns, so a failed init leaves the field null and
                    // the next pass builds a fresh driver.
                    clientSideRMIJMSDriver = driver;
                }

                clientSideRMIJMSDriver.connect();

                Log.notice(getClass().getName(), "connectToPrimary",
                        "Established connection to primary Basket Server. Requesting collections...");

                // The listener only logs; the loop goes on without waiting for collections to
                // arrive.
                clientSideRMIJMSDriver
                        .getCollections(new ICollectionsLoadListener() {

                            public void collectionsLoaded() {

                                Log.notice(getClass().getName(),
                                        "connectToPrimary",
                                        "Collections received.");

                            }
                        });

                // If this throws, success stays false and the whole attempt repeats, including
                // connect() on the driver already kept.
                additionalSecondaryServerInitialization();

                success = true;

            } catch (Throwable t) {

                Log.error(getClass().getName(), "connectToPrimary", t);

                try {
                    // An interrupt is swallowed; the loop keeps retrying.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

        } while (!success);

        return true;
    }

    private void additionalSecondaryServerInitialization() throws Exception {

        // Replaces the process-wide ClorderID, so later ID requests use the instance built on the
        // connected primary driver.
        ClorderID.setInstance(new SecondaryServerClorderID(
                clientSideRMIJMSDriver));

        // Request a first unique id for message types 1 and 2
        ClorderID.getInstance().getUniqueId((short) 1);
        // A failure here propagates to connectToPrimary and makes the whole connection attempt
        // repeat.
        ClorderID.getInstance().getUniqueId((short) 2);
    }

    /**
     * Takes over from the primary in a fixed order: drop the RMI link, connect to FIX, mark the
     * server activated, then fully disconnect the driver. A second call returns at once once the
     * flag is set.
     */
    public synchronized void activateSecondary() {

        if (secondaryActivated) {
            return;
        }

        try {

            try {
                // A failure here is logged and activation still goes on to FIX; this includes a
                // NullPointerException if no driver was ever kept.
                clientSideRMIJMSDriver.disconnectRMI();

            } catch (Throwable t) {

                Log.error(getClass().getName(), "activateSecondary", t);
            }

            Log
                    .notice(getClass().getName(), getClass().getName(),
                            "Connecting to fix engine.");
            ServerSideMessageHandler.getInstance();
            ZConnection.getInstance().connectToFix(false);

            // Set only after connectToFix returns. If the FIX connect throws, the outer catch logs
            // it and the flag stays false, so a later call tries again.
            secondaryActivated = true;

            try {
                // Runs only after FIX is connected; its failure is logged and does not undo
                // activation.
                clientSideRMIJMSDriver.disconnect();

            } catch (Throwable t) {

                Log.error(getClass().getName(), "activateSecondary", t);
            }

        } catch (Throwable t) {

            Log.error(getClass().getName(), "activateSecondary", t);
        }
    }

    /**
     * Always ends the JVM with status 0: the finally block exits even if both shutdown steps fail.
     */
    public synchronized void shutDownSecondary() {

        try {

            try {
                clientSideRMIJMSDriver.disconnect();

            } catch (Throwable t) {

                Log.error(getClass().getName(), "shutDownSecondary", t);
            }

            try {
                if (secondaryActivated) {
                    // Shuts FIX down only if activation completed; otherwise no FIX connection was
                    // opened by this class.
                    ZConnection.getInstance().getFixConnection().shutdown();
                }

            } catch (Throwable t) {

                Log.error(getClass().getName(), "shutDownSecondary", t);
            }

        } finally {
            System.exit(0);
        }
    }

    public static void main(String[] args) {

        // Runs before getInstance, so the sleep thread, the cleared security manager and the
        // BouncyCastle provider are all in place when init and the startup hooks run.
        Sleeper.startSleepThread();

        System.setSecurityManager(null);

        Security.addProvider(new BouncyCastleProvider());

        getInstance();
    }
}
