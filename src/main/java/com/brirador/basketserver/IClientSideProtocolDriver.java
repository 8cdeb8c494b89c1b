package com.brirador.basketserver;

import com.brirador.base.Basket;
import com.brirador.base.BasketData;
import com.brirador.base.EditMessage;
import com.brirador.base.MessageBean;
import com.brirador.base.Wave;
import com.brirador.zclasses.UniqueValueIterator;
import com.aldavio.io.RemoteCall;
import com.aldavio.io.RemoteResult;
import com.aldavio.plugin.PluginReplyEvent;

import java.util.Map;

/**
 * A client's side of a protocol between a client and the basket server: what a client asks of
 * the server. init gives the client's identity ("subid", "compid"); connect comes before any
 * other request.
 */
public interface IClientSideProtocolDriver {

	void init(Map<String, String[]> clientid);

	UniqueValueIterator allocateUniqueValues(short key) throws Exception;

	void connect() throws Throwable;

	Basket createBasket(BasketData basketData) throws Throwable;

	void disconnect() throws Throwable;

	void editMessages(EditMessage[] editMessageArray) throws Throwable;

	RemoteResult executeRemoteCall(RemoteCall remoteCall) throws Throwable;

	void getCollections(ICollectionsLoadListener collectionsLoadListener) throws Throwable;

	void ping() throws Throwable;

	void sendInboundMessages(MessageBean messageBean) throws Throwable;

	void sendOutboundMessages(MessageBean messageBean) throws Throwable;

	void sendPluginEventReply(PluginReplyEvent pluginReplyEvent, String requestId) throws Throwable;

	Wave sendWave(Wave w) throws Throwable;

	Wave[] sendWave(Wave[] waves) throws Throwable;

	void setMessageInitiator(MessageBean msgBean);

	void setMessageInitiator(Wave wave);

	void setMessageInitiator(Wave[] waves);
}
