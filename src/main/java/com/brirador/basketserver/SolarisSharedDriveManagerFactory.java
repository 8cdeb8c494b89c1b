package com.brirador.basketserver;

/**
 * The SolarisSharedDriveManagerFactory is in charge
 * of creating instances of ISharedDriveManagers.
 */
public 
class SolarisSharedDriveManagerFactory extends SharedDriveManagerFactory {

    // Singleton
    private SolarisSharedDriveManager singleton;
    
    /**
     * Create an instace of SolarisSharedDriveManagerFactory.
     */
    public SolarisSharedDriveManagerFactory() { super(); }
        
    /**
     * Get the SolarisSharedDriveManager.
     *
     * return ISharedDriveManager Manager of a shared drive.
     */
    public synchronized ISharedDriveManager getSharedDriveManager() {
        if (singleton == null) {
            singleton = new SolarisSharedDriveManager();
        }
        
        return singleton;
    }

    
}
