package com.brirador.basketserver;

public interface ISharedDriveManager
{
   public void executePrimaryMount();   // should be called at startup or as regular maintenance
   public void executeSecondaryMount(); // should be called in case of (or immediately prior to) failover of Basket Server
   public void executeFailoverMount();  // should be called after failover of Basket Server is complete
}
