/*
 * Contract for an external JMS provider, set up through init.
 */
package com.brirador.utils.jms;

public interface ExternalJMSProvider {

    public abstract void init() throws Exception;

}
