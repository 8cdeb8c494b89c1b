/*
 * Empty JMS Destination type with no state or behaviour of its own.
 */
package com.brirador.utils.jms.reliabledelivery;

import javax.jms.Destination;

public class ReliableDeliveryDestination implements Destination {
}
