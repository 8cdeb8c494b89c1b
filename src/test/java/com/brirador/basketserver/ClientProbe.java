package com.brirador.basketserver;

import com.brirador.base.BasketEvent;
import com.brirador.base.MessageBean;
import com.brirador.base.Position;
import com.brirador.base.Ticket;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.message.CancelReject;
import com.brirador.message.Execution;
import com.brirador.message.Message;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.BasketCollectionListener;
import com.brirador.utils.MessageListener;
import com.brirador.utils.ObjectListener;
import com.brirador.utils.jms.JMSSource;
import com.brirador.utils.properties.PropertyFile;
import com.brirador.zclasses.UserProfile;
import com.aldavio.killswitch.core.KillSwitchClient;
import com.aldavio.killswitch.data.KillSwitchStatus;
import com.aldavio.killswitch.data.RequestInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Test helper run in its own JVM: a client that connects to the basket server over RMI and JMS as
 * user trader and prints what it is told, one line each: LOADED and the baskets of its initial
 * load, BASKET for a basket added, EXECUTION for an execution bound to one of its tickets, then
 * WAVE and its wave symbol's total and committed quantity, POSITION and each position of its symbol, KILLSWITCH and the kill switch's state pushed by the server. It reads kill switch requests
 * (SUSPEND, CANCEL, RESUME) from stdin, each answered DONE, and disconnects at its end. args[0]
 * is a properties file with the client's settings.
 * It prints MESSAGE and the type and ID of each message of another kind it hears, and ALLOCATIONS and
 * the inbound allocations after LOADED.
 */
public class ClientProbe {

	public static void main(String[] args) throws Throwable {
		Properties settings = new Properties();
		settings.load(new FileInputStream(args[0]));
		PropertyFile.getInstance().init(settings);
		ZConnection.getInstance().initUserProfile(new UserProfile("trader", "trader", "BS", "User", null));
		JMSSource.setJndiProperties(settings);
		JMSSource.setTopicConnectionUserName("trader");
		// The positions know the baskets that trade them, as the programs' clients set them up.
		ZConnection.getBasketStore().addListener(ZConnection.getPositionCollection());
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
				if (ticket.getWave() != null) {
					WaveSymbolStatus wss = ticket.getWave().getSymbol(ticket.getSymbol());
					System.out.println("WAVE " + wss.getSymbol() + " total " + wss.getTotalQuantity() + " committed " + wss.getCommitedQuantity()
							+ " basket " + ticket.getWave().getBasket().getSymbol(ticket.getSymbol()).getTotalQuantity());
				}
				for (Position position : ZConnection.getPositionCollection().values()) {
					if (position.getSymbol().equals(ticket.getSymbol())) {
						System.out.println("POSITION " + position.getSymbol() + " " + position.getPosition());
					}
				}
			}

			public void handleOrderCancelReject(CancelReject cancelReject) {
			}
		});
		ZConnection.getInstance().initClientSideConnection();
		ZConnection.getInstance().getClientSideConnection().getCollections(new ICollectionsLoadListener() {
			public void collectionsLoaded() {
				System.out.println("LOADED " + new TreeSet<String>(ZConnection.getBasketStore().keySet()));
				System.out.println("ALLOCATIONS " + new TreeSet<String>(ZConnection.getInboundAllocationCollection().keySet()));
			}
		});
		// Kill switch requests, one a line on stdin; each status the server pushes is printed once
		// the client's kill switch has taken it.
		final KillSwitchClient killSwitch = KillSwitchClient.getInstance();
		ClientSideProcessor.getInstance().addObjectListener(new ObjectListener() {
			public void handleObject(Object object) {
				if (object instanceof KillSwitchStatus) {
					System.out.println("KILLSWITCH " + (killSwitch.getStatus().allowOutboundActitivity() ? "trading" : "halted"));
				} else if (object instanceof MessageBean) {
					MessageBean bean = (MessageBean) object;
					System.out.println("MESSAGE " + bean.getMessageType() + " " + ((Message) bean.getMessages().get(0)).getUniqueID());
				}
			}
		});
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			RequestInfo request = new RequestInfo("trader");
			if ("SUSPEND".equals(line)) {
				killSwitch.suspendOutBoundActivity(request);
			} else if ("CANCEL".equals(line)) {
				killSwitch.cancelAllOpenOrders(request);
			} else if ("RESUME".equals(line)) {
				killSwitch.resumeOutBoundActivity(request);
			}
			System.out.println("DONE " + line);
		}
		// The end of stdin disconnects the client, so that trader can connect again.
		ZConnection.getInstance().getClientSideConnection().disconnect();
		System.exit(0);
	}
}
