/*
 * Makes the collection-publisher operations callable over RMI as a remote interface.
 */
package com.brirador.basketserver;

import java.rmi.Remote;

public interface IRemoteCollectionPublisher extends Remote, ICollectionPublisher {

}
