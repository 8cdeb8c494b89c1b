package com.brirador.basketserver;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

/**
 * Factory for ISharedDriveManager objects.
 *
 */
public abstract
class SharedDriveManagerFactory {

    // Singleton
    private static SharedDriveManagerFactory singleton;
    
   /**
     * Get the HA share drive manager factory, instantiate it with
     *  reflection based on the HA_SHARED_DRIVE_MANAGER property.
     *
     * @return SharedDriveManagerFactory Factory for getting HA share drive manager.
     */
    public static synchronized SharedDriveManagerFactory getSharedDriveManagerFactory()
                                   throws Throwable {
    
        if (singleton == null) {
            PropertyFile props = PropertyFile.getInstance();
        
            String className = props.getProperty("HA_SHARED_DRIVE_MANAGER", "com.brirador.basketserver.DefaultSharedDriveManagerFactory");
            Log.notice("SharedDriveManagerFactory", "getSharedDriveManagerFactory", 
                    "Loading class: " + className); 
            singleton = (SharedDriveManagerFactory) Class.forName(className).newInstance();
    }
    
    return singleton;
}
    
    //Obtains a shared drive manager.
    public abstract ISharedDriveManager getSharedDriveManager();
    
}
