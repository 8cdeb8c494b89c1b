package com.brirador.basketserver;

import com.brirador.base.BasketEvent;
import com.brirador.base.Ticket;
import com.brirador.message.CancelReject;
import com.brirador.message.Execution;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.BasketCollectionListener;
import com.brirador.utils.MessageListener;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.UserProfile;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Test helper run in its own JVM: a client that connects to the basket server over RMI and JMS as
 * user trader and prints what it is told, one line each: LOADED and the baskets of its initial
 * load, BASKET for a basket added, EXECUTION for an execution bound to one of its tickets.
 * args[0] is a properties file with the client's settings.
 */
public class ClientProbe {

	public static void main(String[] args) throws Throwable {
		Properties settings = new Properties();
		settings.load(new FileInputStream(args[0]));
		PropertyFile.getInstance().init(settings);
		ZConnection.getInstance().initUserProfile(new UserProfile("trader", "trader", "BS", "User", null));
		JMSSource.setJndiProperties(settings);
		JMSSource.setTopicConnectionUserName("trader");
		ZConnection.getBasketStore().addListener(new BasketCollectionListener() {
			public void basketAdded(BasketEvent event) {
				System.out.println("BASKET " + event.getBaskets()[0].getID());
			}

			public void basketDeleted(BasketEvent event) {
			}
		});
		ZConnection.getInstance().addMessageListener(new MessageListener() {
			public void handleExecution(Execution execution) {
				Ticket ticket = ZConnection.getTicketStore().get(execution.getTicketID());
				System.out.println("EXECUTION " + ticket.getID() + " cum " + ticket.getCumQuantity());
			}

			public void handleOrderCancelReject(CancelReject cancelReject) {
			}
		});
		ClientSideRMIJMSDriver driver = new ClientSideRMIJMSDriver();
		java.util.Map clientid = new java.util.HashMap();
		clientid.put("subid", "trader");
		clientid.put("compid", "BS");
		driver.init(clientid);
		driver.connect();
		driver.getCollections(new ICollectionsLoadListener() {
			public void collectionsLoaded() {
				System.out.println("LOADED " + new TreeSet<String>(ZConnection.getBasketStore().keySet()));
			}
		});
		Thread.sleep(Long.MAX_VALUE);
	}
}
