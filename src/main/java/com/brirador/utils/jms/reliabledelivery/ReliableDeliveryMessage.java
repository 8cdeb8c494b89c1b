package com.brirador.utils.jms.reliabledelivery;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class ReliableDeliveryMessage implements Message,ObjectMessage,TextMessage {
	private static final int DATA_TYPE_BOOLEAN = 0;
	private static final int DATA_TYPE_SHORT = 1;
	private static final int DATA_TYPE_INT = 2;
	private static final int DATA_TYPE_LONG = 3;
	private static final int DATA_TYPE_FLOAT = 4;
	private static final int DATA_TYPE_DOUBLE = 5;
	private static final int DATA_TYPE_BYTE = 6;
	private static final int DATA_TYPE_STRING = 7;
	private static final int DATA_TYPE_OBJECT = 8;
	private ObjectOutputStream objectOutputStream;
	private ByteArrayOutputStream byteArrayOutputStream;
	private Map<String,Object> properties = Collections.synchronizedMap(new HashMap<String,Object>());
	public ReliableDeliveryMessage () throws JMSException{
		createMemoryStream();
	}
	public ReliableDeliveryMessage (boolean possibleDuplicate, byte[] byteArray) throws JMSException{
		createMemoryStream();
		try {
			properties.put("##JMSRedelivered",possibleDuplicate);
			ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(byteArray));
			while (objectInputStream.available() > 0){
				String name = objectInputStream.readUTF();
				int dataType = objectInputStream.readInt();
				switch (dataType){
					case DATA_TYPE_BOOLEAN:{
						setBooleanProperty(name, objectInputStream.readBoolean());
						break;
					}
					case DATA_TYPE_SHORT:{
						setShortProperty(name, objectInputStream.readShort());
						break;
					}
					case DATA_TYPE_INT:{
						setIntProperty(name, objectInputStream.readInt());
						break;
					}
					case DATA_TYPE_LONG:{
						setLongProperty(name, objectInputStream.readLong());
						break;
					}
					case DATA_TYPE_FLOAT:{
						setFloatProperty(name, objectInputStream.readFloat());
						break;
					}
					case DATA_TYPE_DOUBLE:{
						setDoubleProperty(name, objectInputStream.readDouble());
						break;
					}
					case DATA_TYPE_BYTE:{
						setByteProperty(name, objectInputStream.readByte());
						break;
					}
					case DATA_TYPE_STRING:{
						setStringProperty(name, objectInputStream.readUTF());
						break;
					}
					case DATA_TYPE_OBJECT:{
						setObjectProperty(name, objectInputStream.readUnshared());
						break;
					}
				}
			}
		}catch (Exception e){
			JMSException exception = new JMSException("Failed to instantiate ReliableDeliveryMessage.");
			exception.setLinkedException(e);
			throw exception;
		}
	}
	private void createMemoryStream ()throws JMSException{
		try {
			byteArrayOutputStream = new ByteArrayOutputStream ();
			objectOutputStream = new ObjectOutputStream (new BufferedOutputStream(byteArrayOutputStream));
		}catch (IOException ioException){
			JMSException exception = new JMSException(
				"Failed to create memory stream.");
			exception.setLinkedException(ioException);
			throw exception;
		}
	}
	public byte[] toByteArray () throws JMSException{
		synchronized (properties){
			try {
				objectOutputStream.close ();
				return byteArrayOutputStream.toByteArray();
			}catch (IOException ioException){
				JMSException exception = new JMSException(
					"Failed to save.");
				exception.setLinkedException(ioException);
				throw exception;
			}
		}
	}
	/**
	 * Acknowledgement is not needed; does nothing.
	 * @exception javax.jms.JMSException declared by the interface.
	 */
	public void acknowledge() throws JMSException{
	}
	/**
	 * Does nothing; the body is kept as is.
	 * @exception javax.jms.JMSException declared by the interface.
	 */
	public void clearBody() throws JMSException{
	}
	/**
	 * Method clearProperties.
	 * @throws javax.jms.JMSException
	 */
	public void clearProperties () throws JMSException{
		properties.clear();
		createMemoryStream();
	}
	/**
	 * Method getBooleanProperty.
	 * @param name
	 * @return boolean
	 * @throws javax.jms.JMSException
	 */
	public boolean getBooleanProperty (String name) throws JMSException{
		return Boolean.TRUE.equals(properties.get(name));
	}
	private Object getNumericProperty (String name){
		Object value = properties.get(name);
		if (value == null){
			throw new NumberFormatException("Property " + name + " is not set.");
		}
		return value;
	}
	/**
	 * Method getByteProperty.
	 * @param name
	 * @return byte
	 * @throws javax.jms.JMSException
	 */
	public byte getByteProperty (String name) throws JMSException{
		return ((Byte)getNumericProperty(name)).byteValue();
	}
	/**
	 * Method getDoubleProperty.
	 * @param name
	 * @return double
	 * @throws javax.jms.JMSException
	 */
	public double getDoubleProperty (String name) throws JMSException{
		return ((Double)properties.get(name)).doubleValue();
	}
	/**
	 * Method getFloatProperty.
	 * @param name
	 * @return float
	 * @throws javax.jms.JMSException
	 */
	public float getFloatProperty (String name) throws JMSException{
		return ((Float)properties.get(name)).floatValue();
	}
	/**
	 * Method getIntProperty.
	 * @param name
	 * @return int
	 * @throws javax.jms.JMSException
	 */
	public int getIntProperty (String name) throws JMSException{
		return ((Integer)getNumericProperty(name)).intValue();
	}
	/**
	 * Method to get the correlation id.
	 * @return java.lang.String Returns the correlation id.
	 */
	public String getJMSCorrelationID() throws JMSException{
		return getStringProperty ("##JMSCorrelationID");
	}
	/**
	 * Method The get JMSCorrelationIDAsBytes method returns the bytes of this message's
	 * JMSCorrelationID field. Public method
	 * @return byte[]
	 */
	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		String data = getJMSCorrelationID ();
		return data == null ? null : data.getBytes ();
	}
	/**
	 * Method getJMSDeliveryMode.
	 * @return int
	 * @throws javax.jms.JMSException
	 */
	public int getJMSDeliveryMode () throws JMSException{
		return getIntProperty ("##JMSDeliveryMode");
	}
	/**
	 * Destinations are not supported; always returns null.
	 * @return javax.jms.Destination
	 */
	public Destination getJMSDestination() throws JMSException{
		return null;
	}
	/**
	 * Method getJMSExpiration.
	 * @return long
	 * @throws javax.jms.JMSException
	 */
	public long getJMSExpiration() throws JMSException{
		return getLongProperty ("##JMSExpiration");
	}
	/**
	 * Method to get the id of the message.
	 * @return java.lang.String Returns the JMS id.
	 */
	public String getJMSMessageID() throws JMSException{
		return getStringProperty ("##JMSMessageID");
	}
	/**
	 * Method getJMSPriority.
	 * @return int
	 * @throws javax.jms.JMSException
	 */
	public int getJMSPriority() throws JMSException{
		return getIntProperty ("##JMSPriority");
	}
	/**
	 * Method whether the message may have been delivered before.
	 * @return boolean True if it may be a duplicate.
	 */
	public boolean getJMSRedelivered() throws JMSException{
		return getBooleanProperty ("##JMSRedelivered");
	}
	/**
	 * Reply destinations are not supported; always returns null.
	 * @return javax.jms.Destination
	 */
	public Destination getJMSReplyTo() throws JMSException{
		return null;
	}
	/**
	 * Method getJMSTimestamp.
	 * @return long
	 * @throws javax.jms.JMSException
	 */
	public long getJMSTimestamp() throws JMSException{
		return getLongProperty ("##JMSTimestamp");		
	}
	/**
	 * Method getJmsType.
	 * @return java.lang.String Returns the type.
	 */
	public String getJMSType() throws JMSException{
		return getStringProperty ("##JMSType");
	}
	/**
	 * Method getLongProperty.
	 * @param name
	 * @return long
	 * @throws javax.jms.JMSException
	 */
	public long getLongProperty (String name) throws JMSException{
		return ((Long)getNumericProperty(name)).longValue();
	}
	/**
	 * Method getObjectProperty.
	 * @param name
	 * @return Object
	 * @throws javax.jms.JMSException
	 */
	public Object getObjectProperty (String name) throws JMSException{
		return properties.get(name);
	}
	/**
	 * Method getPropertyNames.
	 * @return Enumeration
	 * @throws javax.jms.JMSException
	 */
	public Enumeration getPropertyNames () throws JMSException{
		synchronized (properties){
			return new Vector<String>(properties.keySet()).elements();
		}
	}
	/**
	 * Method getShortProperty.
	 * @param name
	 * @return short
	 * @throws javax.jms.JMSException
	 */
	public short getShortProperty (String name) throws JMSException{
		return ((Short)getNumericProperty(name)).shortValue();
	}
	/**
	 * Method getStringProperty.
	 * @param name
	 * @return java.lang.String
	 * @throws javax.jms.JMSException
	 */
	public String getStringProperty (String name) throws JMSException{
		return (String)properties.get(name);
	}
	public boolean propertyExists (String name) throws JMSException{
		return properties.containsKey(name);
	}
	/**
	 * Method setBooleanProperty.
	 * @param name
	 * @param value
	 * @throws javax.jms.JMSException
	 */
	public void setBooleanProperty (String name, boolean value) throws JMSException{
		synchronized (properties){
			properties.put(name,value);
			try {
				objectOutputStream.writeUTF(name);
				objectOutputStream.writeInt (DATA_TYPE_BOOLEAN);
				objectOutputStream.writeBoolean (value);
			}catch (IOException ioException){
				JMSException exception = new JMSException(
					"Failed to store value.");
				exception.setLinkedException(ioException);
				throw exception;
			}
		}
	}
	/**
	 * Method setByteProperty.
	 * @param name
	 * @param value
	 * @throws javax.jms.JMSException
	 */
	public void setByteProperty (String name, byte value) throws JMSException{
		synchronized (properties){
			properties.put(name,value);
			try {
				objectOutputStream.writeUTF(name);
				objectOutputStream.writeInt (DATA_TYPE_BYTE);
				objectOutputStream.writeByte (value);
			}catch (IOException ioException){
				JMSException exception = new JMSException(
					"Failed to store value.");
				exception.setLinkedException(ioException);
				throw exception;
			}
		}
	}
	/**
	 * Method setDoubleProperty.
	 * @param name
	 * @param value
	 * @throws javax.jms.JMSException
	 */
	public void setDoubleProperty (String name, double value) throws JMSException{
		synchronized (properties){
			properties.put(name,value);
			try {
				objectOutputStream.writeUTF(name);
				objectOutputStream.writeInt (DATA_TYPE_DOUBLE);
				objectOutputStream.writeDouble (value);
			}catch (IOException ioException){
				JMSException exception = new JMSException(
					"Failed to store value.");
				exception.setLinkedException(ioException);
				throw exception;
			}
		}
	}
	/**
	 * Method setFloatProperty.
	 * @param name
	 * @param value
	 * @throws javax.jms.JMSException
	 */
	public void setFloatProperty (String name, float value) throws JMSException{
		synchronized (properties){
			properties.put(name,value);
			try {
				objectOutputStream.writeUTF(name);
				objectOutputStream.writeInt (DATA_TYPE_FLOAT);
				objectOutputStream.writeFloat (value);
			}catch (IOException ioException){
				JMSException exception = new JMSException(
					"Failed to store value.");
				exception.setLinkedException(ioException);
				throw exception;
			}
		}
	}
	/**
	 * Method setIntProperty.
	 * @param name
	 * @param value
	 * @throws javax.jms.JMSException
	 */
	public void setIntProperty (String name, int value) throws JMSException{
		synchronized (properties){
			properties.put(name,value);
			try {
				objectOutputStream.writeUTF(name);
				objectOutputStream.writeInt (DATA_TYPE_INT);
				objectOutputStream.writeInt (value);
			}catch (IOException ioException){
				JMSException exception = new JMSException(
					"Failed to store value.");
				exception.setLinkedException(ioException);
				throw exception;
			}
		}
	}
	/**
	 * Method to set the correlation id.
	 * @param value
	 */
	public void setJMSCorrelationID(String value) throws JMSException{
		setStringProperty ("##JMSCorrelationID",value); 
	}
	/**
	 * Method setJMSCorrelationIDAsBytes.
	 * @param value
	 */
	public void setJMSCorrelationIDAsBytes(byte[] value) throws JMSException{
		setJMSCorrelationID(new String (value));
	}
	/**
	 * Method setJMSDeliveryMode.
	 * @param value
	 */
	public void setJMSDeliveryMode(int value) throws JMSException{
		setIntProperty ("##JMSDeliveryMode",value);
	}
	/**
	 * Destinations are not supported; the value is ignored.
	 * @param destination javax.jms.Destination
	 */
	public void setJMSDestination(javax.jms.Destination destination)throws javax.jms.JMSException
	{
	}
	/**
	 * Method setJMSExpiration.
	 * @param value
	 */
	public void setJMSExpiration(long value) throws JMSException{
		setLongProperty ("##JMSExpiration",value);
	}
	/**
	 * Method to set the id of the message.
	 * @param value id of the message.
	 */
	public void setJMSMessageID(String value) throws JMSException{
		setStringProperty ("##JMSMessageID",value);
	}
	/**
	 * Method setJMSPriority.
	 * @param value
	 */
	public void setJMSPriority(int value) throws JMSException{
		setIntProperty ("##JMSPriority",value);
	}
	/**
	 * Method setJMSRedelivered.
	 * @param value
	 */
	public void setJMSRedelivered(boolean value) throws JMSException{
		setBooleanProperty ("##JMSRedelivered",value);
	}
	/**
	 * Reply destinations are not supported; the value is ignored.
	 * @param replyTo 
	 */
	public void setJMSReplyTo(javax.jms.Destination replyTo)throws javax.jms.JMSException
	{
	}
	/**
	 * Method setJMSTimestamp.
	 * @param value
	 */
	public void setJMSTimestamp(long value) throws JMSException{
		setLongProperty ("##JMSTimestamp",value);
	}
	/**
	 * Method The setJMSType method sets the message's JMSType header field.
	 * @param value
	 */
	public void setJMSType(String value) throws JMSException{
		setStringProperty ("##JMSType",value);
	}
	/**
	 * Method setLongProperty.
	 * @param name
	 * @param value
	 * @throws javax.jms.JMSException
	 */
	public void setLongProperty (String name, long value) throws JMSException{
		synchronized (properties){
			properties.put(name,value);
			try {
				objectOutputStream.writeUTF(name);
				objectOutputStream.writeInt (DATA_TYPE_LONG);
				objectOutputStream.writeLong (value);
			}catch (IOException ioException){
				JMSException exception = new JMSException(
					"Failed to store value.");
				exception.setLinkedException(ioException);
				throw exception;
			}
		}
	}
	/**
	 * Method setObjectProperty
	 * @param name
	 * @param value
	 * @throws javax.jms.JMSException 
	 */
	public void setObjectProperty(String name, Object value) throws JMSException{
		if (value == null){
			return;
		}
		synchronized (properties){
			properties.put(name,value);
			try {
				objectOutputStream.writeUTF(name);
				objectOutputStream.writeInt (DATA_TYPE_OBJECT);
				objectOutputStream.writeUnshared(value);
			}catch (IOException ioException){
				JMSException exception = new JMSException(
					"Failed to store value.");
				exception.setLinkedException(ioException);
				throw exception;
			}
		}
	}
	/**
	 * Method setShortProperty.
	 * @param name
	 * @param value
	 * @throws javax.jms.JMSException
	 */
	public void setShortProperty (String name, short value) throws JMSException{
		synchronized (properties){
			properties.put(name,value);
			try {
				objectOutputStream.writeUTF(name);
				objectOutputStream.writeInt (DATA_TYPE_SHORT);
				objectOutputStream.writeShort (value);
			}catch (IOException ioException){
				JMSException exception = new JMSException(
					"Failed to store value.");
				exception.setLinkedException(ioException);
				throw exception;
			}
		}
	}
	/**
	 * Method setStringProperty.
	 * @param name
	 * @param value
	 * @throws javax.jms.JMSException
	 */
	public void setStringProperty (String name, String value) throws JMSException{
		if (value == null){
			return;
		}
		synchronized (properties){
			properties.put(name,value);
			try {
				objectOutputStream.writeUTF(name);
				objectOutputStream.writeInt (DATA_TYPE_STRING);
				objectOutputStream.writeUTF(value);
			}catch (IOException ioException){
				JMSException exception = new JMSException(
					"Failed to store value.");
				exception.setLinkedException(ioException);
				throw exception;
			}
		}
	}
	public Set<String> getTargets (){
		synchronized (properties){
			Set<String> targets = Collections.synchronizedSet(new HashSet<String>());
			for (Map.Entry<String,Object> property:properties.entrySet()){
				// Ignore the "filter" property.
				if ("Y".equals(property.getValue()) && !"filter".equals(property.getKey())){
					targets.add(property.getKey());
				}
			}
			return targets;
		}
	}
	public Serializable getObject () throws JMSException{
		return (Serializable)getObjectProperty("##Object");
	}
	public void setObject (Serializable value) throws JMSException{
		setObjectProperty("##Object",value);
	}
	public String getText () throws JMSException{
		return getStringProperty("##Text");
	}
	public void setText (String value) throws JMSException{
		// Stored as an object, as writeUTF takes no text longer than 65535 bytes.
		setObjectProperty("##Text",value);
	}

}
