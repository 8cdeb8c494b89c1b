/*
 * Lazily creates and caches a single DefaultSharedDriveManager per factory; synchronization keeps
 * concurrent first calls from creating two.
 */
package com.brirador.basketserver;

public class DefaultSharedDriveManagerFactory extends SharedDriveManagerFactory {

    private DefaultSharedDriveManager singleton;
    
    @Override
    public synchronized ISharedDriveManager getSharedDriveManager() {
        if (singleton == null) {
            singleton = new DefaultSharedDriveManager();
        }
        return singleton;
    }

}
