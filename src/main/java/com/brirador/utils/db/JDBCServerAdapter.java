/*
 * Stores baskets, waves, symbols, tickets, messages, positions and lookup values of the trading
 * server in relational tables, and rebuilds the object graph from them on load. Each public method
 * has the same shape: begin() takes the session's connection with auto-commit off, private store,
 * delete and load helpers run their statements, and commit() or failed() ends the transaction.
 * Every write passes through update(). It either executes a prepared statement or, with flat files
 * on, renders the statement into the pending set, which commit() hands to FlatFileWriter. The
 * static listener list and databaseUp flag are shared by every instance, so a change of database
 * state is announced once, whichever adapter sees it.
 */
package com.brirador.utils.db;

import com.brirador.base.Allocation;
import com.brirador.base.AllocationAccount;
import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.Position;
import com.brirador.base.PositionImpl;
import com.brirador.base.PositionImplFactory;
import com.brirador.base.PositionKey;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.message.CancelReject;
import com.brirador.message.DKTrade;
import com.brirador.message.Execution;
import com.brirador.message.FixDataFactoryProducer;
import com.brirador.message.IOI;
import com.brirador.message.Message;
import com.brirador.message.OrderCancel;
import com.brirador.message.OrderReplace;
import com.brirador.message.OrderStatus;
import com.brirador.message.TicketMessage;
import com.brirador.message.ZOrder;
import com.brirador.neuron.client.StatusInfo;
import com.brirador.server.ITradeMonitor;
import com.brirador.server.TradeMonitorFactory;
import com.brirador.utils.DBEngineEvent;
import com.brirador.utils.DBEngineListener;
import com.brirador.utils.IDBServerAdapter;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The basket server's trade database over JDBC, in the tables of db/schema.sql. It connects as
 * the user session does (DB_URL, DB_User, DB_Password). Each call is one transaction; a call that
 * fails is rolled back and its error goes to the registered DBEngineListeners, which also hear
 * when the database stops answering and when it answers again.
 * <p>
 * Messages are stored as their persisted raw strings with the fields that are not FIX fields; a
 * ticket is loaded as its order with its other messages applied in the order they were stored,
 * so its fills, and those of its wave and basket symbol, come back as they were.
 * <p>
 * The archive: {@link #archiveBaskets} and {@link #archiveInboundTickets} mark rows archived;
 * {@link #doArchiving()} writes what is marked to a new archive file (data/archive/*.arc, the
 * baskets and tickets as objects) and removes it from the tables; {@link #importArchivedData}
 * records a file's baskets and tickets in ARCHIVEINDEX, {@link #getUnarchivedBaskets} lists them
 * and {@link #unArchiveBaskets} stores them again, each basket as "ARC_" and its ID.
 * <p>
 * While the server runs with a trade monitor ({@link PropertyFile#isFlatFileOn()}), the writes go
 * to its flat files instead of the tables, and the trade monitor replays them; the reads stay on
 * JDBC. A read of what this server wrote first has the trade monitor move the rest of the flat
 * files to the tables.
 */
public class JDBCServerAdapter implements IDBServerAdapter {

	private static final String CLASSNAME = "JDBCServerAdapter";

	/**
	 * getArchivedFiles lists only files ending in this suffix, and doArchiving names every file it
	 * writes with it.
	 */
	private static final String ARCHIVE_SUFFIX = ".arc";
	/**
	 * unArchiveBaskets stores a restored basket under this prefix, so basket B7 comes back as
	 * ARC_B7 and stays apart from a live B7; an ID that already starts with the prefix is kept as
	 * it is.
	 */
	private static final String ARCHIVED_BASKET_PREFIX = "ARC_";

	/** Heard by all adapters of the process: there is one trade database. */
	private static final List<DBEngineListener> listeners = new CopyOnWriteArrayList<DBEngineListener>();
	/**
	 * Starts true. failed() sets it false only when an SQLException leaves the connection not
	 * answering, and commit() sets it back; each change fires one status event. It is read and
	 * written only under the listeners list's monitor.
	 */
	private static boolean databaseUp = true;

	/**
	 * loadBaskets reads these columns by position and storeBasketRow passes its values in this
	 * order; merge takes BASKETID, the first, as the key.
	 */
	private static final String BASKET_COLUMNS = "BASKETID, BASKETTYPE, SIDE, CUSTOMER, ACCOUNT, STRATEGY, USERID, COMPID, SUBID";
	/**
	 * loadMessages reads RAW as column 7 and the other fields by position, so reordering this list
	 * shifts those indices.
	 */
	private static final String MESSAGE_COLUMNS = "MSGTYPE, INBOUND, TICKETID, BASKETID, WAVEID, DESTINATION, RAW";

	/* Tickets outside baskets, as conditions on TICKETS T. */
	private static final String HAS_OUTBOUND_ORDERS = "EXISTS (SELECT 1 FROM TICKETS O WHERE O.COUNTERPARTYID = T.TICKETID AND O.OUTBOUND = 'Y')";
	/**
	 * Free inbound tickets that no outbound ticket points at through COUNTERPARTYID; getAllBaskets
	 * returns them as newinboundtickets.
	 */
	private static final String NEW_INBOUND_TICKETS = "T.OUTBOUND = 'N' AND T.ARCHIVED = 'N' AND T.BASKETID IS NULL AND NOT " + HAS_OUTBOUND_ORDERS;
	/**
	 * The same free inbound tickets, but only those already worked by at least one outbound
	 * ticket; with the previous condition this splits the free inbound tickets into two disjoint
	 * sets.
	 */
	private static final String INBOUND_TICKETS_WITH_ORDERS = "T.OUTBOUND = 'N' AND T.ARCHIVED = 'N' AND T.BASKETID IS NULL AND " + HAS_OUTBOUND_ORDERS;
	/**
	 * Outbound tickets made for an inbound ticket; addCounterparties links each back through its
	 * COUNTERPARTYID.
	 */
	private static final String OUTBOUND_TICKETS_OF_INBOUND = "T.OUTBOUND = 'Y' AND T.ARCHIVED = 'N' AND T.COUNTERPARTYID IS NOT NULL";
	/**
	 * There is no BASKETID condition here, so doArchiving picks up every ticket row that
	 * archiveInboundTickets marked.
	 */
	private static final String ARCHIVED_INBOUND_TICKETS = "T.OUTBOUND = 'N' AND T.ARCHIVED = 'Y'";
	private static final String ARCHIVED_OUTBOUND_TICKETS = "T.OUTBOUND = 'Y' AND T.ARCHIVED = 'Y'";

	/**
	 * Every call runs on the connection this session hands out, and the public methods are
	 * synchronized, so an adapter runs one transaction at a time.
	 */
	private final DBSession session;
	/**
	 * One writer for the process, shared by all adapters; its synchronized write keeps one
	 * transaction's lines together in the file.
	 */
	private final FlatFileWriter flatFile = FlatFileWriter.getInstance();
	/** The statements of the transaction under way, for the flat file. */
	private final Set<String> pending = new LinkedHashSet<String>();

	/**
	 * Connects to the trade database at once, so that a wrong setting fails where the adapter
	 * is made.
	 */
	public JDBCServerAdapter() throws SQLException {
		// The connection settings come from system properties, not PropertyFile; a missing
		// property reaches DBSession as null.
		session = new DBSession(System.getProperty("DB_URL"), System.getProperty("DB_User"), System.getProperty("DB_Password"));
	}

	/* ==================== baskets ==================== */

	public synchronized void saveBasket(Basket basket) throws Exception {
		// c stays null until begin() returns, so when getting the connection itself fails,
		// failed() skips the rollback and close.
		Connection c = null;
		try {
			c = begin();
			storeBasket(c, basket);
			commit(c);
		} catch (Exception e) {
			// failed() rolls back, notifies the listeners and returns the same exception, which is
			// thrown here so that the caller sees the original error.
			throw failed(c, "saveBasket", e);
		}
	}

	public synchronized void updateBasket(Basket basket) throws Exception {
		Connection c = null;
		try {
			c = begin();
			// Unlike saveBasket, this rewrites only the basket row, its allocation accounts and
			// its symbol rows; waves, tickets and the symbols' inbound ticket links stay as
			// stored.
			storeBasketRow(c, basket);
			// Symbol type 2 marks the symbols of index baskets and 1 those of regular baskets, the
			// same codes the BSS and index BSS entry points pass.
			int type = basket.isIndex() ? 2 : 1;
			for (BasketSymbolStatus bss : basket.getStatusSymbols()) {
				// The current symbol is passed as the old one as well, so storeSymbol merges the
				// row in place without renaming it.
				storeSymbol(c, basket.getID(), bss.getSymbol(), bss, type);
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, "updateBasket", e);
		}
	}

	public synchronized void deleteBasket(String basketID) throws Exception {
		Connection c = null;
		try {
			c = begin();
			// false keeps the basket's inbound tickets as free tickets, with BASKETID and SYMBOL
			// cleared, while its outbound tickets and their messages are deleted.
			deleteBasketRows(c, basketID, false);
			commit(c);
		} catch (Exception e) {
			throw failed(c, "deleteBasket", e);
		}
	}

	public synchronized boolean isValidBasketID(String basketID) throws Exception {
		Connection c = null;
		try {
			c = begin();
			String found = value(c, "SELECT BASKETID FROM BASKETS WHERE BASKETID = ?", basketID);
			commit(c);
			// Answers true when no basket row holds the ID.
			return found == null;
		} catch (Exception e) {
			throw failed(c, "isValidBasketID", e);
		}
	}

	public synchronized void archiveBaskets(String[] basketIDs) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (String basketID : basketIDs) {
				// Only the BASKETS flag changes; doArchiving later selects baskets by it. An ID
				// with no row updates nothing and raises no error.
				update(c, "UPDATE BASKETS SET ARCHIVED = 'Y' WHERE BASKETID = ?", basketID);
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, "archiveBaskets", e);
		}
	}

	/**
	 * The six BSS entry points differ only in symbol type (1 regular, 2 index); deletes need no
	 * type, because rows are found by basket and symbol.
	 */
	public void saveBasketSymbolStatus(BasketSymbolStatus[] bss) throws Exception {
		saveSymbols("saveBasketSymbolStatus", bss, 1);
	}

	public void updateBasketSymbolStatus(BasketSymbolStatus[] bss, EditBSS[] edits) throws Exception {
		updateSymbols("updateBasketSymbolStatus", bss, edits, 1);
	}

	public void deleteBasketSymbolStatus(BasketSymbolStatus[] bss) throws Exception {
		deleteSymbols("deleteBasketSymbolStatus", bss);
	}

	public void saveIndexBSS(BasketSymbolStatus[] bss) throws Exception {
		saveSymbols("saveIndexBSS", bss, 2);
	}

	public void updateIndexBSS(BasketSymbolStatus[] bss, EditBSS[] edits) throws Exception {
		updateSymbols("updateIndexBSS", bss, edits, 2);
	}

	public void deleteIndexBSS(BasketSymbolStatus[] bss) throws Exception {
		deleteSymbols("deleteIndexBSS", bss);
	}

	private synchronized void saveSymbols(String method, BasketSymbolStatus[] bss, int type) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (BasketSymbolStatus symbol : bss) {
				// Each status carries its own basket ID, so one call may touch several baskets.
				storeSymbol(c, symbol.getBasketID(), symbol.getSymbol(), symbol, type);
				// Old links on this symbol are cleared first; then each ticket in bss is linked,
				// or inserted when it has no row.
				linkInboundTickets(c, symbol.getBasketID(), symbol.getSymbol(), symbol);
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, method, e);
		}
	}

	private synchronized void updateSymbols(String method, BasketSymbolStatus[] bss, EditBSS[] edits, int type) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (int i = 0; i < bss.length; i++) {
				// The edit's SYMBOL entry, when present, is used as the symbol the stored row has
				// now. Example: a row stored as A is edited to B, so edits[i] holds SYMBOL=A and
				// bss[i] has symbol B; storeSymbol renames row A to B and then merges it. With no
				// edit, a null entry or a shorter edits array, the current symbol is used.
				String oldSymbol = edits != null && i < edits.length && edits[i].get(EditBSS.SYMBOL) != null
						? (String) edits[i].get(EditBSS.SYMBOL) : bss[i].getSymbol();
				storeSymbol(c, bss[i].getBasketID(), oldSymbol, bss[i], type);
				// Tickets linked under the old symbol are let go and then linked again under the
				// new one.
				linkInboundTickets(c, bss[i].getBasketID(), oldSymbol, bss[i]);
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, method, e);
		}
	}

	private synchronized void deleteSymbols(String method, BasketSymbolStatus[] bss) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (BasketSymbolStatus symbol : bss) {
				// Deleting the symbol row keeps its inbound tickets as free tickets, with BASKETID
				// and SYMBOL cleared by the next step.
				update(c, "DELETE FROM BASKETSYMBOLS WHERE BASKETID = ? AND SYMBOL = ?", symbol.getBasketID(), symbol.getSymbol());
				unlinkInboundTickets(c, symbol.getBasketID(), symbol.getSymbol());
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, method, e);
		}
	}

	/* ==================== waves ==================== */

	public synchronized void saveWave(Wave wave, boolean withTickets) throws Exception {
		Connection c = null;
		try {
			c = begin();
			// With withTickets true, each outbound ticket of the wave is deleted and rewritten
			// with all its messages; with false, only the wave row and its symbol rows are stored.
			storeWave(c, wave.getBasketID(), wave, withTickets);
			commit(c);
		} catch (Exception e) {
			throw failed(c, "saveWave", e);
		}
	}

	public synchronized void updateWave(Wave wave) throws Exception {
		Connection c = null;
		try {
			c = begin();
			// Only the wave row is merged; the wave's symbols and tickets are not touched.
			storeWaveRow(c, wave.getBasketID(), wave);
			commit(c);
		} catch (Exception e) {
			throw failed(c, "updateWave", e);
		}
	}

	public void saveWaveSymbolStatus(WaveSymbolStatus wss) throws Exception {
		// The single status is wrapped so that it shares the transaction loop of the array form.
		storeWaveSymbols("saveWaveSymbolStatus", new WaveSymbolStatus[]{wss});
	}

	public void updateWaveSymbolStatus(WaveSymbolStatus[] wss) throws Exception {
		storeWaveSymbols("updateWaveSymbolStatus", wss);
	}

	private synchronized void storeWaveSymbols(String method, WaveSymbolStatus[] wss) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (WaveSymbolStatus symbol : wss) {
				// Each status carries its basket and wave, so one array may span several waves.
				storeWaveSymbol(c, symbol.getBasketID(), symbol.getWaveID(), symbol);
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, method, e);
		}
	}

	/* ==================== tickets and messages ==================== */

	public synchronized void saveTickets(Ticket[] tickets, boolean outbound, boolean replace) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (Ticket ticket : tickets) {
				// A stored ticket is matched on ID and direction together.
				boolean stored = exists(c, "SELECT 1 FROM TICKETS WHERE TICKETID = ? AND OUTBOUND = ?", ticket.getID(), flag(outbound));
				// Without replace, a ticket that is already stored is skipped, and its rows and
				// messages stay unchanged.
				if (stored && !replace) {
					continue;
				}
				if (stored) {
					// With replace, the old ticket row and its messages are deleted first, so
					// insertTicket writes every row afresh.
					deleteTicketRows(c, ticket.getID(), outbound);
				}
				ZOrder order = ticket.getOrder();
				// Only inbound tickets keep their symbol in the row; an outbound ticket gets a
				// null symbol and reaches its basket through its basket and wave IDs.
				insertTicket(c, ticket, outbound, order.getBasketID(), order.getWaveID(), outbound ? null : ticket.getSymbol());
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, "saveTickets", e);
		}
	}

	public synchronized void saveMessage(boolean inbound, Message message, short type) throws Exception {
		Connection c = null;
		try {
			c = begin();
			// storeMessage works out the direction of the message's ticket and may create the
			// ticket row for a new order.
			storeMessage(c, message, type, inbound);
			commit(c);
		} catch (Exception e) {
			throw failed(c, "saveMessage", e);
		}
	}

	public synchronized void saveMessages(Message[] messages, short type, boolean inbound) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (Message message : messages) {
				storeMessage(c, message, type, inbound);
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, "saveMessages", e);
		}
	}

	public synchronized void deleteMessage(boolean outbound, Message[] messages, short type) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (Message message : messages) {
				// The row is found by type, direction and unique ID on any ticket; the INBOUND
				// value is the negation of the outbound argument.
				update(c, "DELETE FROM MESSAGES WHERE MSGTYPE = ? AND INBOUND = ? AND UNIQUEID = ?",
						type, flag(!outbound), message.getUniqueID());
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, "deleteMessage", e);
		}
	}

	public synchronized void updateMessage(Map<Message, Integer> messages) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (Map.Entry<Message, Integer> entry : messages.entrySet()) {
				Message message = entry.getKey();
				// The edit's direction is the side of the message's ticket (1 outbound, 2 inbound).
				String outboundTicket = flag(entry.getValue().intValue() == 1);
				String ticketID = ticketID(message);
				int updated;
				// Rows are found in one of three ways: a type 1 order by its ticket alone, another
				// ticket message by type, ticket and unique ID, and a message without a ticket by
				// type, direction and unique ID with TICKETID null.
				if (message.getType() == 1 && ticketID != null) {
					// A replace changes an order's ClOrdID, so the order is found by its ticket.
					updated = update(c, "UPDATE MESSAGES SET RAW = ? WHERE MSGTYPE = 1 AND OUTBOUNDTICKET = ? AND TICKETID = ?",
							message.toPersistString(), outboundTicket, ticketID);
				} else if (ticketID != null) {
					// This matches OUTBOUNDTICKET, the direction of the ticket, not INBOUND, the
					// direction of the message. For example, an execution on an outbound ticket
					// (map value 1) is inbound, yet its OUTBOUNDTICKET is 'Y'.
					updated = update(c, "UPDATE MESSAGES SET RAW = ? WHERE MSGTYPE = ? AND OUTBOUNDTICKET = ? AND UNIQUEID = ? AND TICKETID = ?",
							message.toPersistString(), message.getType(), outboundTicket, message.getUniqueID(), ticketID);
				} else {
					// Without a ticket, the map value 2 marks an inbound message, so INBOUND is
					// compared instead.
					updated = update(c, "UPDATE MESSAGES SET RAW = ? WHERE MSGTYPE = ? AND INBOUND = ? AND UNIQUEID = ? AND TICKETID IS NULL",
							message.toPersistString(), message.getType(), flag(entry.getValue().intValue() == 2), message.getUniqueID());
				}
				// With flat files on, update answers SUCCESS_NO_INFO (-2), not 0, so this warning
				// is logged only on direct JDBC writes.
				if (updated == 0) {
					Log.warning(CLASSNAME, "updateMessage", "No stored message of type " + message.getType() + " with ID "
							+ message.getUniqueID() + " on ticket " + ticketID);
				}
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, "updateMessage", e);
		}
	}

	public synchronized void deleteAllIOI(Map clientid, boolean inbound) throws Exception {
		Connection c = null;
		try {
			c = begin();
			// Type 5 is the IOI type, the same code getIOIs loads by.
			int deleted = update(c, "DELETE FROM MESSAGES WHERE MSGTYPE = 5 AND INBOUND = ?", flag(inbound));
			commit(c);
			// With flat files on, the count logged is SUCCESS_NO_INFO (-2) instead of a row count.
			Log.notice(CLASSNAME, "deleteAllIOI", "Deleted " + deleted + (inbound ? " inbound" : " outbound") + " IOIs.");
		} catch (Exception e) {
			throw failed(c, "deleteAllIOI", e);
		}
	}

	public synchronized void deleteUnsolicitedExecutions(Map clientid, Execution[] executions) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (Execution execution : executions) {
				// Only executions whose ticket row does not exist are removed, matched on ExecID
				// as UNIQUEID; an execution with the same ID on a stored ticket is kept.
				update(c, "DELETE FROM MESSAGES M WHERE M.MSGTYPE = 2 AND M.UNIQUEID = ? AND NOT EXISTS "
						+ "(SELECT 1 FROM TICKETS T WHERE T.TICKETID = M.TICKETID AND T.OUTBOUND = M.OUTBOUNDTICKET)", execution.ExecID);
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, "deleteUnsolicitedExecutions", e);
		}
	}

	public synchronized void deleteInboundOrders(String[] ticketIDs) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (String ticketID : ticketIDs) {
				// false removes the inbound ticket and its messages only; outbound tickets that
				// point at it through COUNTERPARTYID are left.
				deleteTicketRows(c, ticketID, false);
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, "deleteInboundOrders", e);
		}
	}

	public synchronized void archiveInboundTickets(String subid, List ticketIDs) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (Object ticketID : ticketIDs) {
				// Marks the inbound ticket and every outbound ticket made for it; each ID is bound
				// twice, once for each branch of the OR.
				update(c, "UPDATE TICKETS SET ARCHIVED = 'Y' WHERE (TICKETID = ? AND OUTBOUND = 'N') OR (COUNTERPARTYID = ? AND OUTBOUND = 'Y')",
						ticketID, ticketID);
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, "archiveInboundTickets", e);
		}
	}

	/* ==================== positions ==================== */

	public synchronized void savePosition(String subid, Position[] positions) throws Exception {
		// Save and update share one merge, so either works whether the position row exists or not.
		storePositions("savePosition", subid, positions);
	}

	public synchronized void updatePosition(String subid, Position[] positions) throws Exception {
		storePositions("updatePosition", subid, positions);
	}

	private void storePositions(String method, String subid, Position[] positions) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (Position p : positions) {
				// The key is SUBID plus the position key made by positionKey (the first two
				// columns); the UDFs go into one encoded text column.
				merge(c, "POSITIONS", 2, false, "SUBID, POSITIONKEY, CUSTOMER, ACCOUNT, STRATEGY, SYMBOL, OPENINGPOS, OPENINGPOSPRX, UDF", subid,
						positionKey(p.getCustomer(), p.getAccount(), p.getStrategy(), p.getSymbol()), p.getCustomer(), p.getAccount(),
						p.getStrategy(), p.getSymbol(), p.getOpeningPos(), p.getOpeningPosPrx(), encode(p.getAllUDFs()));
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, method, e);
		}
	}

	public synchronized void deletePosition(String subid, PositionKey[] keys) throws Exception {
		Connection c = null;
		try {
			c = begin();
			for (PositionKey k : keys) {
				// The key is built as storePositions builds it, so a delete finds the row saved
				// from the same customer, account, strategy and symbol.
				update(c, "DELETE FROM POSITIONS WHERE SUBID = ? AND POSITIONKEY = ?", subid,
						positionKey(k.getCustomer(), k.getAccount(), k.getStrategy(), k.getSymbol()));
			}
			commit(c);
		} catch (Exception e) {
			throw failed(c, "deletePosition", e);
		}
	}

	public synchronized Position[] getPositions(String subid) throws Exception {
		Connection c = null;
		try {
			c = begin();
			List<Position> positions = new ArrayList<Position>();
			PreparedStatement s = prepare(c, "SELECT CUSTOMER, ACCOUNT, STRATEGY, SYMBOL, OPENINGPOS, OPENINGPOSPRX, UDF FROM POSITIONS "
					+ "WHERE SUBID = ? ORDER BY POSITIONKEY", subid);
			try {
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					// The opening position and its price come from columns 5 and 6; getDouble
					// reads SQL NULL as 0.
					PositionImpl p = PositionImplFactory.createPosition(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
							rs.getDouble(5), rs.getDouble(6));
					// The decoded UDFs are added to the map the new position already holds.
					p.getAllUDFs().putAll(decode(rs.getString(7)));
					positions.add(p);
				}
			} finally {
				s.close();
			}
			commit(c);
			return positions.toArray(new Position[positions.size()]);
		} catch (Exception e) {
			throw failed(c, "getPositions", e);
		}
	}

	/* ==================== loading ==================== */

	public synchronized HashMap getAllBaskets(String subid) throws Exception {
		Connection c = null;
		try {
			c = begin();
			List<Basket> regular = new ArrayList<Basket>();
			List<Basket> indexes = new ArrayList<Basket>();
			// Only baskets not marked archived are loaded; isIndex splits them into the regular
			// and index lists.
			for (Basket b : loadBaskets(c, "ARCHIVED = 'N'")) {
				(b.isIndex() ? indexes : regular).add(b);
			}
			HashMap<String, List> map = new HashMap<String, List>();
			map.put("baskets", regular);
			map.put("indexes", indexes);
			// Three sets of free tickets: inbound tickets without outbound orders, inbound tickets
			// with them, and the outbound tickets made for inbound tickets.
			map.put("newinboundtickets", loadTickets(c, NEW_INBOUND_TICKETS));
			map.put("inboundticketsofoutboundorders", loadTickets(c, INBOUND_TICKETS_WITH_ORDERS));
			map.put("outboundticketsofinboundorders", loadTickets(c, OUTBOUND_TICKETS_OF_INBOUND));
			commit(c);
			Log.notice(CLASSNAME, "getAllBaskets", "Loaded " + regular.size() + " baskets and " + indexes.size() + " index baskets.");
			return map;
		} catch (Exception e) {
			throw failed(c, "getAllBaskets", e);
		}
	}

	public IOI[] getIOIs() throws Exception {
		// Rows of type 5, parsed from RAW; toArray into IOI[] needs each parsed message to be an
		// IOI.
		List<Message> iois = loadMessages("getIOIs", 5);
		return iois.toArray(new IOI[iois.size()]);
	}

	public Allocation[] getAllocations() throws Exception {
		// Rows of type 10, parsed from RAW and stored into an Allocation array.
		List<Message> allocations = loadMessages("getAllocations", 10);
		return allocations.toArray(new Allocation[allocations.size()]);
	}

	/** The stored messages of a type. */
	private synchronized List<Message> loadMessages(String method, int type) throws Exception {
		Connection c = null;
		try {
			c = begin();
			// The messages come back in MESSAGEID order, which is the order they were inserted.
			List<Message> messages = loadMessages(c, "MSGTYPE = ?", type);
			commit(c);
			return messages;
		} catch (Exception e) {
			throw failed(c, method, e);
		}
	}

	public void registerListener(DBEngineListener listener) {
		// The listener goes into the static list, so it hears the failures and status changes of
		// every adapter; CopyOnWriteArrayList lets notifying threads iterate while another thread
		// registers.
		listeners.add(listener);
	}

	/* ==================== archive ==================== */

	public synchronized void doArchiving() throws Exception {
		Connection c = null;
		File file = null;
		try {
			// The flat file statements, the archive marks among them, must reach the tables before
			// the marked rows are read.
			catchUp();
			c = begin();
			// Baskets are loaded whole, with symbols, waves and tickets, so that the file can
			// rebuild them.
			List<Basket> baskets = loadBaskets(c, "ARCHIVED = 'Y'");
			List<Ticket> inbound = loadTickets(c, ARCHIVED_INBOUND_TICKETS);
			List<Ticket> outbound = loadTickets(c, ARCHIVED_OUTBOUND_TICKETS);
			if (baskets.isEmpty() && inbound.isEmpty() && outbound.isEmpty()) {
				// The read-only transaction is committed to end it before returning.
				commit(c);
				Log.notice(CLASSNAME, "doArchiving", "Nothing is marked archived.");
				return;
			}
			File dir = archiveDir();
			dir.mkdirs();
			// The name is the time to the millisecond, so the sorted list from getArchivedFiles
			// follows the order the files were made in.
			file = new File(dir, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ARCHIVE_SUFFIX);
			HashMap<String, List> contents = new HashMap<String, List>();
			contents.put("baskets", baskets);
			contents.put("inboundtickets", inbound);
			contents.put("outboundtickets", outbound);
			// The file is written and closed before any row is deleted, so a failed write leaves
			// the tables as they were.
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				out.writeObject(contents);
			} finally {
				out.close();
			}
			for (Basket b : baskets) {
				// true removes the basket's inbound tickets too, since loadBaskets put them into
				// the file with their symbols.
				deleteBasketRows(c, b.getID(), true);
			}
			// Messages of every ticket marked archived, inbound and outbound, are deleted by their
			// ticket ID and direction before the ticket rows themselves.
			update(c, "DELETE FROM MESSAGES WHERE (TICKETID, OUTBOUNDTICKET) IN (SELECT TICKETID, OUTBOUND FROM TICKETS WHERE ARCHIVED = 'Y')");
			update(c, "DELETE FROM TICKETS WHERE ARCHIVED = 'Y'");
			commit(c);
			Log.notice(CLASSNAME, "doArchiving", "Archived " + baskets.size() + " baskets, " + inbound.size() + " inbound and "
					+ outbound.size() + " outbound tickets to " + file);
		} catch (Exception e) {
			// A failure after the file was written, in the deletes for example, removes the file,
			// so rows that stay in the tables are not also in an archive.
			if (file != null) {
				file.delete();
			}
			throw failed(c, "doArchiving", e);
		}
	}

	public synchronized void importArchivedData(String fileName) throws Exception {
		Connection c = null;
		try {
			// Only the name part of fileName is used, looked up in the archive folder.
			File file = archiveFile(fileName);
			// The file is read before the transaction starts, so a file that cannot be read fails
			// without touching the database.
			Map contents = readArchive(file);
			catchUp();
			c = begin();
			for (Object o : (List) contents.get("baskets")) {
				Basket b = (Basket) o;
				// Each basket is indexed once per file, so importing the same file again adds no
				// rows.
				if (!exists(c, "SELECT 1 FROM ARCHIVEINDEX WHERE ARCHIVEFILE = ? AND KIND = 'B' AND ID = ?", file.getName(), b.getID())) {
					update(c, "INSERT INTO ARCHIVEINDEX (ARCHIVEFILE, KIND, ID, INDEXBASKET, SUBID, SIDE, CUSTOMER, ACCOUNT, STRATEGY, SYMBOLCOUNT) "
							+ "VALUES (?, 'B', ?, ?, ?, ?, ?, ?, ?, ?)", file.getName(), b.getID(), flag(b.isIndex()), b.getSubID(),
							b.getSide(), b.getCustomerName(), b.getAccountNO(), b.getStrategy(), b.getAllSymbolNames().length);
				}
			}
			// Only inbound tickets are indexed; outbound tickets come back through their inbound
			// ticket in unArchiveBaskets.
			for (Object o : (List) contents.get("inboundtickets")) {
				Ticket t = (Ticket) o;
				if (!exists(c, "SELECT 1 FROM ARCHIVEINDEX WHERE ARCHIVEFILE = ? AND KIND = 'T' AND ID = ?", file.getName(), t.getID())) {
					update(c, "INSERT INTO ARCHIVEINDEX (ARCHIVEFILE, KIND, ID, SIDE) VALUES (?, 'T', ?, ?)", file.getName(), t.getID(), t.getSide());
				}
			}
			commit(c);
			Log.notice(CLASSNAME, "importArchivedData", "Imported archive file " + file);
		} catch (Exception e) {
			throw failed(c, "importArchivedData", e);
		}
	}

	public String[] getArchivedFiles() throws Exception {
		List<String> names = new ArrayList<String>();
		// listFiles answers null when the folder is missing or cannot be read; the result is then
		// an empty array.
		File[] files = archiveDir().listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(ARCHIVE_SUFFIX)) {
					names.add(file.getName());
				}
			}
		}
		String[] sorted = names.toArray(new String[names.size()]);
		Arrays.sort(sorted);
		return sorted;
	}

	public synchronized String[][] getUnarchivedBaskets(String subid, boolean index, String fileName) throws Exception {
		Connection c = null;
		try {
			// Runs catchUp first, so index rows written through the flat file are in the table
			// when it is read.
			catchUp();
			c = begin();
			List<String[]> rows = new ArrayList<String[]>();
			PreparedStatement s = prepare(c, "SELECT ID, SIDE, CUSTOMER, ACCOUNT, STRATEGY, SYMBOLCOUNT FROM ARCHIVEINDEX "
					+ "WHERE ARCHIVEFILE = ? AND KIND = 'B' AND RESTORED = 'N' AND INDEXBASKET = ? ORDER BY ID",
					new File(fileName).getName(), flag(index));
			try {
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					// Each row is, as text: ID, side, customer, account, strategy and symbol
					// count.
					rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6)});
				}
			} finally {
				s.close();
			}
			commit(c);
			return rows.toArray(new String[rows.size()][]);
		} catch (Exception e) {
			throw failed(c, "getUnarchivedBaskets", e);
		}
	}

	public synchronized Map unArchiveBaskets(String subid, String[] basketIDs, boolean index, String fileName) throws Exception {
		Connection c = null;
		try {
			File file = archiveFile(fileName);
			String name = file.getName();
			Map contents = readArchive(file);
			catchUp();
			c = begin();

			// The file's baskets by ID, for lookup by the requested IDs.
			Map<String, Basket> archived = new HashMap<String, Basket>();
			for (Object o : (List) contents.get("baskets")) {
				archived.put(((Basket) o).getID(), (Basket) o);
			}
			List<String> restoredIDs = new ArrayList<String>();
			for (String basketID : basketIDs) {
				// RESTORED is null when the file was not imported or the basket is of the other
				// kind, index or regular.
				String restored = value(c, "SELECT RESTORED FROM ARCHIVEINDEX WHERE ARCHIVEFILE = ? AND KIND = 'B' AND ID = ? AND INDEXBASKET = ?",
						name, basketID, flag(index));
				Basket b = archived.get(basketID);
				if (restored == null || b == null) {
					throw new Exception("Basket " + basketID + " is not among the " + (index ? "index" : "regular")
							+ " baskets of the imported archive file " + name);
				}
				// A basket is restored at most once per file; asking again fails the whole call
				// and rolls it back.
				if ("Y".equals(restored)) {
					throw new Exception("Basket " + basketID + " of archive file " + name + " was unarchived already");
				}
				// Example: B7 becomes ARC_B7, while ARC_B7 stays ARC_B7.
				String newID = basketID.startsWith(ARCHIVED_BASKET_PREFIX) ? basketID : ARCHIVED_BASKET_PREFIX + basketID;
				b.setID(newID);
				// The new ID is pushed into the symbols and into the orders of the inbound and
				// outbound tickets, so that storeBasket writes everything under it.
				for (BasketSymbolStatus bss : b.getStatusSymbols()) {
					bss.setBasketID(newID);
					for (Ticket t : bss.getInboundTickets()) {
						t.getOrder().setBasketID(newID);
					}
				}
				for (Ticket t : b.getTickets()) {
					t.getOrder().setBasketID(newID);
				}
				storeBasket(c, b);
				// The index row is marked by the ID it was indexed under, not the new one.
				update(c, "UPDATE ARCHIVEINDEX SET RESTORED = 'Y' WHERE ARCHIVEFILE = ? AND KIND = 'B' AND ID = ?", name, basketID);
				restoredIDs.add(newID);
			}

			// The inbound tickets of the file come back with their outbound orders, once.
			List<Ticket> inbound = new ArrayList<Ticket>();
			List<Ticket> outbound = new ArrayList<Ticket>();
			// Every inbound ticket of the file not yet restored comes back, whether or not its
			// basket was chosen, as a free ticket with no basket, wave or symbol.
			for (Object o : (List) contents.get("inboundtickets")) {
				Ticket t = (Ticket) o;
				// The value is null for a ticket that was never indexed; the equals then fails and
				// the ticket is skipped.
				if ("N".equals(value(c, "SELECT RESTORED FROM ARCHIVEINDEX WHERE ARCHIVEFILE = ? AND KIND = 'T' AND ID = ?", name, t.getID()))) {
					insertTicket(c, t, false, null, null, null);
					update(c, "UPDATE ARCHIVEINDEX SET RESTORED = 'Y' WHERE ARCHIVEFILE = ? AND KIND = 'T' AND ID = ?", name, t.getID());
					inbound.add(t);
				}
			}
			for (Object o : (List) contents.get("outboundtickets")) {
				Ticket t = (Ticket) o;
				String[] counterparties = t.getCounterpartyTicketIDs();
				for (Ticket in : inbound) {
					// An outbound ticket comes back only when its first counterparty is among the
					// inbound tickets restored in this call.
					if (counterparties.length > 0 && in.getID().equals(counterparties[0])) {
						insertTicket(c, t, true, null, null, null);
						outbound.add(t);
						break;
					}
				}
			}

			// The writes are committed and caught up before the reload, so the reload reads the
			// rows just written, even when they went through the flat file.
			commit(c);
			catchUp();
			List<Basket> baskets = new ArrayList<Basket>();
			// A second transaction on the same connection reloads the baskets from the tables
			// instead of returning the objects read from the file.
			c = begin();
			for (String basketID : restoredIDs) {
				baskets.addAll(loadBaskets(c, "BASKETID = ?", basketID));
			}
			commit(c);

			Map<String, List> result = new HashMap<String, List>();
			result.put("baskets", baskets);
			// The ticket lists are in the result only when at least one inbound ticket came back.
			if (!inbound.isEmpty()) {
				result.put("inboundtickets", inbound);
				result.put("outboundtickets", outbound);
			}
			Log.notice(CLASSNAME, "unArchiveBaskets", "Unarchived " + restoredIDs + " and " + inbound.size() + " inbound tickets from " + name);
			return result;
		} catch (Exception e) {
			throw failed(c, "unArchiveBaskets", e);
		}
	}

	/** The folder of the archive files: "archive" in the data folder. */
	private static File archiveDir() {
		return new File(PropertyFile.getInstance().getDataDir(), "archive");
	}

	/** An archive file, looked up by its name in the archive folder. */
	private static File archiveFile(String fileName) throws FileNotFoundException {
		// getName drops any folder part, so a name is always resolved inside the archive folder.
		File file = new File(archiveDir(), new File(fileName).getName());
		if (!file.isFile()) {
			throw new FileNotFoundException("No archive file " + file);
		}
		return file;
	}

	/**
	 * Expects the map that doArchiving writes; a wrong cast or an unknown class in the stream
	 * surfaces as the thrown exception.
	 */
	private static Map readArchive(File file) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			return (Map) in.readObject();
		} finally {
			in.close();
		}
	}

	/* ==================== lookups ==================== */

	public synchronized List getCustomColumns(String compid, String subid) throws Exception {
		Connection c = null;
		try {
			c = begin();
			List<String[]> columns = new ArrayList<String[]>();
			PreparedStatement s = prepare(c, "SELECT COLUMNNAME, DEFINITION FROM CUSTOMCOLUMNS WHERE COMPID = ? AND SUBID = ? "
					+ "ORDER BY SORTORDER, COLUMNNAME", compid, subid);
			try {
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					columns.add(new String[]{rs.getString(1), rs.getString(2)});
				}
			} finally {
				s.close();
			}
			commit(c);
			return columns;
		} catch (Exception e) {
			throw failed(c, "getCustomColumns", e);
		}
	}

	public synchronized List getStagingMessages(String subid) throws Exception {
		Connection c = null;
		try {
			c = begin();
			List<Message> messages = new ArrayList<Message>();
			// SEQNO order returns the staged messages in the order they were staged.
			PreparedStatement s = prepare(c, "SELECT RAW FROM STAGINGMESSAGES WHERE SUBID = ? ORDER BY SEQNO", subid);
			try {
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					// Parsed like stored messages, with SOH separating the fields; an unhandled
					// type parses to null.
					Message m = FixDataFactoryProducer.getFixDataFactory().createMessage(rs.getString(1), Message.SOH);
					if (m == null) {
						Log.warning(CLASSNAME, "getStagingMessages", "Skipped a staged message of a type not handled: " + rs.getString(1));
					} else {
						messages.add(m);
					}
				}
			} finally {
				s.close();
			}
			commit(c);
			return messages;
		} catch (Exception e) {
			throw failed(c, "getStagingMessages", e);
		}
	}

	public synchronized int getUniqueValue(String userID, short messageType) throws Exception {
		Connection c = null;
		try {
			c = begin();
			// LOWERBOUND is read as text and parsed; a missing row gives 0.
			String value = value(c, "SELECT LOWERBOUND FROM UNIQUEVALUES WHERE USERID = ? AND MSGTYPE = ?", userID, messageType);
			commit(c);
			return value == null ? 0 : Integer.parseInt(value);
		} catch (Exception e) {
			throw failed(c, "getUniqueValue", e);
		}
	}

	public synchronized void setUniqueValue(String userID, short messageType, int value) throws Exception {
		Connection c = null;
		try {
			c = begin();
			// USERID and MSGTYPE are the key, so the first set creates the row and later sets
			// overwrite its bound.
			merge(c, "UNIQUEVALUES", 2, false, "USERID, MSGTYPE, LOWERBOUND", userID, messageType, value);
			commit(c);
		} catch (Exception e) {
			throw failed(c, "setUniqueValue", e);
		}
	}

	/* ==================== storing ==================== */

	/** The basket row, its symbols with their inbound tickets, and its waves with their tickets. */
	private void storeBasket(Connection c, Basket b) throws Exception {
		storeBasketRow(c, b);
		int type = b.isIndex() ? 2 : 1;
		for (BasketSymbolStatus bss : b.getStatusSymbols()) {
			storeSymbol(c, b.getID(), bss.getSymbol(), bss, type);
			linkInboundTickets(c, b.getID(), bss.getSymbol(), bss);
		}
		for (Wave wave : b.getWaves()) {
			storeWave(c, b.getID(), wave, true);
		}
	}

	/** The basket row and the basket's allocation accounts. */
	private void storeBasketRow(Connection c, Basket b) throws SQLException {
		// BASKETID alone is the key, and no SEQNO is set because loadBaskets orders by BASKETID.
		merge(c, "BASKETS", 1, false, BASKET_COLUMNS, b.getID(), b.getBasketType(), b.getSide(), b.getCustomerName(), b.getAccountNO(),
				b.getStrategy(), b.getUserID(), b.getCompID(), b.getSubID());
		// The accounts are replaced as a whole; the new SEQNO values keep their order for
		// loadAllocationAccounts.
		update(c, "DELETE FROM BASKETALLOCATIONACCOUNTS WHERE BASKETID = ?", b.getID());
		for (AllocationAccount account : b.getAllocationAccounts()) {
			update(c, "INSERT INTO BASKETALLOCATIONACCOUNTS (BASKETID, ACCOUNT, SEQNO) VALUES (?, ?, TRADEDB_SEQ.NEXTVAL)", b.getID(),
					account.getAccount());
		}
	}

	/** Stores a symbol in the row of oldSymbol, or in a new row. */
	private void storeSymbol(Connection c, String basketID, String oldSymbol, BasketSymbolStatus bss, int type) throws Exception {
		// A renamed symbol moves its existing row first, so the merge below updates that row
		// instead of adding one.
		if (!oldSymbol.equals(bss.getSymbol())) {
			update(c, "UPDATE BASKETSYMBOLS SET SYMBOL = ? WHERE BASKETID = ? AND SYMBOL = ?", bss.getSymbol(), basketID, oldSymbol);
		}
		// BASKETID and SYMBOL are the key. A new row takes a SEQNO, which loadSymbols orders by;
		// an existing row keeps its SEQNO, since the merge's update does not set it.
		merge(c, "BASKETSYMBOLS", 2, true, "BASKETID, SYMBOL, SYMBOLTYPE, TOTALQUANTITY, STRIKEPRICE, USERGROUP, CUSTOMER, ACCOUNT, STRATEGY, SIDE, "
				+ "AUTOINCREASE, UDF", basketID, bss.getSymbol(), type, bss.getTotalQuantity(), bss.getStrikePrice(), bss.getUserGroup(),
				bss.getCustomer(), bss.getAccount(), bss.getStrategy(), bss.getSide(), flag(bss.isAutoIncreaseShares()), encode(bss.getAllUDFs()));
	}

	/**
	 * Makes the symbol's inbound tickets those linked to it: the tickets linked to oldSymbol are
	 * let go, then each of the symbol's tickets is linked, and stored if it is not stored yet.
	 */
	private void linkInboundTickets(Connection c, String basketID, String oldSymbol, BasketSymbolStatus bss) throws Exception {
		unlinkInboundTickets(c, basketID, oldSymbol);
		List<Ticket> tickets = bss.getInboundTickets();
		// The list's monitor is held during the walk, so any code that changes the list under the
		// same monitor waits until the walk ends.
		synchronized (tickets) {
			for (Ticket t : tickets) {
				// Moves a stored inbound ticket to this basket and symbol.
				int updated = update(c, "UPDATE TICKETS SET BASKETID = ?, SYMBOL = ? WHERE TICKETID = ? AND OUTBOUND = 'N'",
						basketID, bss.getSymbol(), t.getID());
				// With flat files on there is no row count, so after catchUp the table is checked
				// for the ticket row instead.
				if (updated == Statement.SUCCESS_NO_INFO) {
					catchUp();
					updated = exists(c, "SELECT 1 FROM TICKETS WHERE TICKETID = ? AND OUTBOUND = 'N'", t.getID()) ? 1 : 0;
				}
				if (updated == 0) {
					// A ticket with no row is inserted with its messages under this basket and
					// symbol.
					insertTicket(c, t, false, basketID, null, bss.getSymbol());
				}
			}
		}
	}

	private void unlinkInboundTickets(Connection c, String basketID, String symbol) throws SQLException {
		update(c, "UPDATE TICKETS SET BASKETID = NULL, SYMBOL = NULL WHERE BASKETID = ? AND SYMBOL = ? AND OUTBOUND = 'N'", basketID, symbol);
	}

	private void storeWave(Connection c, String basketID, Wave wave, boolean withTickets) throws Exception {
		storeWaveRow(c, basketID, wave);
		for (WaveSymbolStatus wss : wave.getStatusSymbols()) {
			storeWaveSymbol(c, basketID, wave.getID(), wss);
		}
		if (withTickets) {
			for (Ticket t : wave.getTickets()) {
				// Delete then insert replaces the ticket and all its messages; on a first save the
				// delete matches nothing.
				deleteTicketRows(c, t.getID(), true);
				insertTicket(c, t, true, basketID, wave.getID(), null);
			}
		}
	}

	private void storeWaveRow(Connection c, String basketID, Wave wave) throws SQLException {
		// BASKETID and WAVEID are the key; a new wave takes a SEQNO, which loadWaves orders by.
		merge(c, "WAVES", 2, true, "BASKETID, WAVEID, BASKETTYPE, SENDASORDERLIST, EXECUTED", basketID, wave.getID(), wave.getBasketType(),
				flag(wave.isSendAsOrderList()), flag(wave.isExecuted()));
	}

	private void storeWaveSymbol(Connection c, String basketID, String waveID, WaveSymbolStatus wss) throws SQLException {
		// All three of BASKETID, WAVEID and SYMBOL are the key, and only the quantity is updated.
		merge(c, "WAVESYMBOLS", 3, true, "BASKETID, WAVEID, SYMBOL, TOTALQUANTITY", basketID, waveID, wss.getSymbol(), wss.getTotalQuantity());
	}

	/** A new ticket row and a row for each message bound to the ticket, the order first. */
	private void insertTicket(Connection c, Ticket t, boolean outbound, String basketID, String waveID, String symbol) throws SQLException {
		String[] counterparties = t.getCounterpartyTicketIDs();
		// Only outbound tickets store COUNTERPARTYID, their first counterparty; inbound tickets
		// find their outbound ones by the reverse lookup in addCounterparties.
		update(c, "INSERT INTO TICKETS (TICKETID, OUTBOUND, SEQNO, BASKETID, WAVEID, SYMBOL, COUNTERPARTYID) "
				+ "VALUES (?, ?, TRADEDB_SEQ.NEXTVAL, ?, ?, ?, ?)", t.getID(), flag(outbound), basketID, waveID, symbol,
				outbound && counterparties.length > 0 ? counterparties[0] : null);
		for (Message m : t.getMessages()) {
			// Executions and cancel rejects go the other way from the order they report on.
			boolean inbound = (m.getType() == 2 || m.getType() == 6) ? outbound : !outbound;
			// Example: on an outbound ticket the order is stored with inbound false and an
			// execution with inbound true, and OUTBOUNDTICKET is 'Y' for both.
			insertMessage(c, m, m.getType(), inbound, t.getID(), flag(outbound));
		}
	}

	/** A message alone; a new order also makes its ticket, unless the ticket is stored. */
	private void storeMessage(Connection c, Message m, short type, boolean inbound) throws SQLException {
		String ticketID = ticketID(m);
		String outboundTicket = null;
		// OUTBOUNDTICKET stays null for IOIs (type 5) and for messages without a ticket.
		if (ticketID != null && (m instanceof TicketMessage) && type != 5) {
			// Example: an inbound execution (type 2) belongs to an outbound ticket, 'Y'; an
			// inbound order (type 1) belongs to an inbound ticket, 'N'.
			outboundTicket = flag((type == 2 || type == 6) ? inbound : !inbound);
		}
		// Only a new order makes a ticket row, once for each ID and direction; other messages are
		// inserted even when their ticket has no row.
		if (type == 1 && ticketID != null
				&& !exists(c, "SELECT 1 FROM TICKETS WHERE TICKETID = ? AND OUTBOUND = ?", ticketID, outboundTicket)) {
			// This row has no SYMBOL or COUNTERPARTYID, unlike the rows insertTicket makes.
			update(c, "INSERT INTO TICKETS (TICKETID, OUTBOUND, SEQNO, BASKETID, WAVEID) VALUES (?, ?, TRADEDB_SEQ.NEXTVAL, ?, ?)",
					ticketID, outboundTicket, m.getBasketID(), m.getWaveID());
		}
		insertMessage(c, m, type, inbound, ticketID, outboundTicket);
	}

	private void insertMessage(Connection c, Message m, short type, boolean inbound, String ticketID, String outboundTicket) throws SQLException {
		// MESSAGEID comes from the sequence, and loadMessages orders by it, so a ticket's messages
		// are replayed in insert order.
		update(c, "INSERT INTO MESSAGES (MESSAGEID, MSGTYPE, INBOUND, TICKETID, OUTBOUNDTICKET, UNIQUEID, BASKETID, WAVEID, DESTINATION, RAW) "
				+ "VALUES (TRADEDB_SEQ.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?)", type, flag(inbound), ticketID, outboundTicket, m.getUniqueID(),
				m.getBasketID(), m.getWaveID(), m.getDestinationName(), m.toPersistString());
	}

	private void deleteTicketRows(Connection c, String ticketID, boolean outbound) throws SQLException {
		// Messages are matched by the ticket's direction in OUTBOUNDTICKET, not by their own
		// INBOUND flag, so the executions and rejects on the ticket go too.
		update(c, "DELETE FROM MESSAGES WHERE TICKETID = ? AND OUTBOUNDTICKET = ?", ticketID, flag(outbound));
		update(c, "DELETE FROM TICKETS WHERE TICKETID = ? AND OUTBOUND = ?", ticketID, flag(outbound));
	}

	/**
	 * A basket's rows with its outbound tickets; withInbound, the inbound tickets linked to its
	 * symbols too, else those tickets are let go.
	 */
	private void deleteBasketRows(Connection c, String basketID, boolean withInbound) throws SQLException {
		// With withInbound false, the ticket deletes are limited to outbound tickets.
		String tickets = withInbound ? "BASKETID = ?" : "BASKETID = ? AND OUTBOUND = 'Y'";
		// A row-value IN picks the messages of exactly the tickets the condition selects, by ID
		// and direction.
		update(c, "DELETE FROM MESSAGES WHERE (TICKETID, OUTBOUNDTICKET) IN (SELECT TICKETID, OUTBOUND FROM TICKETS WHERE " + tickets + ")", basketID);
		update(c, "DELETE FROM TICKETS WHERE " + tickets, basketID);
		if (!withInbound) {
			// The basket's inbound tickets become free tickets instead of being deleted.
			update(c, "UPDATE TICKETS SET BASKETID = NULL, SYMBOL = NULL WHERE BASKETID = ? AND OUTBOUND = 'N'", basketID);
		}
		update(c, "DELETE FROM WAVESYMBOLS WHERE BASKETID = ?", basketID);
		update(c, "DELETE FROM WAVES WHERE BASKETID = ?", basketID);
		update(c, "DELETE FROM BASKETSYMBOLS WHERE BASKETID = ?", basketID);
		update(c, "DELETE FROM BASKETALLOCATIONACCOUNTS WHERE BASKETID = ?", basketID);
		update(c, "DELETE FROM BASKETS WHERE BASKETID = ?", basketID);
	}

	/* ==================== loading ==================== */

	/** The baskets of a condition on BASKETS, each with its symbols, waves and tickets. */
	private List<Basket> loadBaskets(Connection c, String condition, Object... parameters) throws Exception {
		List<Basket> baskets = new ArrayList<Basket>();
		// condition is spliced into the SQL text, and the parameters bind its ? marks.
		PreparedStatement s = prepare(c, "SELECT " + BASKET_COLUMNS + " FROM BASKETS WHERE " + condition + " ORDER BY BASKETID", parameters);
		try {
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				Basket b = new Basket();
				b.setID(rs.getString(1));
				b.setBasketType(rs.getString(2));
				b.setSide(rs.getString(3));
				b.setCustomerName(rs.getString(4));
				b.setAccountNO(rs.getString(5));
				b.setStrategy(rs.getString(6));
				b.setUserID(rs.getString(7));
				b.setCompID(rs.getString(8));
				b.setSubID(rs.getString(9));
				baskets.add(b);
			}
		} finally {
			s.close();
		}
		// The children are loaded after the basket statement is closed, so only one statement is
		// open at a time.
		for (Basket b : baskets) {
			loadAllocationAccounts(c, b);
			loadSymbols(c, b);
			loadWaves(c, b);
			// Tickets load last: loadBasketTickets looks up the wave or symbol each ticket names,
			// so those must already be in the basket.
			loadBasketTickets(c, b);
		}
		return baskets;
	}

	private void loadAllocationAccounts(Connection c, Basket b) throws SQLException {
		PreparedStatement s = prepare(c, "SELECT ACCOUNT FROM BASKETALLOCATIONACCOUNTS WHERE BASKETID = ? ORDER BY SEQNO", b.getID());
		try {
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				b.getAllocationAccounts().add(new AllocationAccount(rs.getString(1)));
			}
		} finally {
			s.close();
		}
	}

	private void loadSymbols(Connection c, Basket b) throws Exception {
		PreparedStatement s = prepare(c, "SELECT SYMBOL, SYMBOLTYPE, TOTALQUANTITY, STRIKEPRICE, USERGROUP, CUSTOMER, ACCOUNT, STRATEGY, SIDE, "
				+ "AUTOINCREASE, UDF FROM BASKETSYMBOLS WHERE BASKETID = ? ORDER BY SEQNO", b.getID());
		try {
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				// The factory takes symbol, total quantity (column 3), strike price (column 4) and
				// then type (column 2).
				BasketSymbolStatus bss = BasketSymbolStatus.createBasketSymbolStatus(rs.getString(1), rs.getDouble(3), rs.getDouble(4), rs.getInt(2));
				bss.setUserGroup(rs.getString(5));
				bss.setCustomer(rs.getString(6));
				bss.setAccount(rs.getString(7));
				bss.setStrategy(rs.getString(8));
				bss.setSide(rs.getString(9));
				// Only 'Y' turns auto-increase on; 'N' or null leaves it off.
				bss.setAutoIncreaseShares("Y".equals(rs.getString(10)));
				bss.setUDF(decode(rs.getString(11)));
				b.addSymbol(bss, true);
			}
		} finally {
			s.close();
		}
	}

	private void loadWaves(Connection c, Basket b) throws Exception {
		List<Wave> waves = new ArrayList<Wave>();
		// Executed waves are noted while the cursor is open and fired later, once each wave has
		// its symbols and is in the basket.
		Set<String> executed = new HashSet<String>();
		PreparedStatement s = prepare(c, "SELECT WAVEID, BASKETTYPE, SENDASORDERLIST, EXECUTED FROM WAVES WHERE BASKETID = ? ORDER BY SEQNO", b.getID());
		try {
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				Wave wave = new Wave(rs.getString(1), b.getID(), rs.getString(2));
				wave.setSendAsOrderList("Y".equals(rs.getString(3)));
				if ("Y".equals(rs.getString(4))) {
					executed.add(wave.getID());
				}
				waves.add(wave);
			}
		} finally {
			s.close();
		}
		for (Wave wave : waves) {
			// One query for each wave, run after the wave statement is closed.
			s = prepare(c, "SELECT SYMBOL, TOTALQUANTITY FROM WAVESYMBOLS WHERE BASKETID = ? AND WAVEID = ? ORDER BY SEQNO", b.getID(), wave.getID());
			try {
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					wave.addSymbol(new WaveSymbolStatus(rs.getString(1), rs.getDouble(2)));
				}
			} finally {
				s.close();
			}
			b.addWave(wave);
			if (executed.contains(wave.getID())) {
				b.fireExecuted(wave);
			}
		}
	}

	/**
	 * The basket's tickets: outbound ones join their waves, each committing its order quantity
	 * to its wave symbol; inbound ones join their symbols.
	 */
	private void loadBasketTickets(Connection c, Basket b) throws Exception {
		// The rows are buffered and the statement closed before each ticket's messages are
		// queried.
		List<String[]> rows = new ArrayList<String[]>();
		PreparedStatement s = prepare(c, "SELECT TICKETID, OUTBOUND, WAVEID, SYMBOL FROM TICKETS WHERE BASKETID = ? ORDER BY SEQNO", b.getID());
		try {
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
			}
		} finally {
			s.close();
		}
		for (String[] row : rows) {
			boolean outbound = "Y".equals(row[1]);
			List<Message> messages = loadMessages(c, "TICKETID = ? AND OUTBOUNDTICKET = ?", row[0], row[1]);
			// A ticket whose messages hold no order is skipped.
			ZOrder order = findOrder(messages, row[0]);
			if (order == null) {
				continue;
			}
			Ticket t;
			if (outbound) {
				Wave wave = row[2] == null ? null : b.getWave(row[2]);
				if (wave == null) {
					Log.warning(CLASSNAME, "loadBasketTickets", "Ticket " + row[0] + " of basket " + b.getID() + " names no wave of it.");
					continue;
				}
				t = new Ticket(order, wave);
				wave.addTicket(t);
				WaveSymbolStatus wss = wave.getSymbol(t.getSymbol());
				if (wss != null) {
					// The wave symbol's committed shares are set to this ticket's order quantity,
					// not added to it; with several tickets on one symbol, the last one loaded
					// sets it.
					wss.setCommitedShares(t.getOrderQuantity());
				}
			} else {
				BasketSymbolStatus bss = row[3] == null ? null : b.getSymbol(row[3]);
				if (bss == null) {
					Log.warning(CLASSNAME, "loadBasketTickets", "Inbound ticket " + row[0] + " of basket " + b.getID() + " names no symbol of it.");
					continue;
				}
				t = new Ticket(order, false);
				t.setParent(b);
				// The order takes the basket's ID, so the inbound ticket reports the basket it is
				// linked to.
				order.setBasketID(b.getID());
				bss.getInboundTickets().add(t);
			}
			applyMessages(t, messages);
			// null makes addCounterparties look an outbound ticket's counterparty up from its row.
			addCounterparties(c, t, outbound, null);
		}
	}

	/** Tickets outside baskets, by a condition on TICKETS T. */
	private List<Ticket> loadTickets(Connection c, String condition) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		// No parameters are bound: the conditions are the constant strings above.
		PreparedStatement s = prepare(c, "SELECT T.TICKETID, T.OUTBOUND, T.COUNTERPARTYID FROM TICKETS T WHERE " + condition + " ORDER BY T.SEQNO");
		try {
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
			}
		} finally {
			s.close();
		}
		List<Ticket> tickets = new ArrayList<Ticket>();
		for (String[] row : rows) {
			boolean outbound = "Y".equals(row[1]);
			List<Message> messages = loadMessages(c, "TICKETID = ? AND OUTBOUNDTICKET = ?", row[0], row[1]);
			ZOrder order = findOrder(messages, row[0]);
			if (order != null) {
				Ticket t = new Ticket(order, outbound);
				applyMessages(t, messages);
				// The row's COUNTERPARTYID is passed on, which saves a second query for outbound
				// tickets.
				addCounterparties(c, t, outbound, row[2]);
				tickets.add(t);
			}
		}
		return tickets;
	}

	/**
	 * The counterparty tickets: of an outbound ticket the inbound ticket it was made for, of an
	 * inbound ticket the outbound tickets made for it.
	 */
	private void addCounterparties(Connection c, Ticket t, boolean outbound, String counterpartyID) throws SQLException {
		if (outbound) {
			if (counterpartyID == null) {
				counterpartyID = value(c, "SELECT COUNTERPARTYID FROM TICKETS WHERE TICKETID = ? AND OUTBOUND = 'Y'", t.getID());
			}
			if (counterpartyID != null) {
				t.addCounterpartyTicketID(counterpartyID);
			}
			return;
		}
		// An inbound ticket collects every outbound ticket pointing at it, in SEQNO order.
		PreparedStatement s = prepare(c, "SELECT TICKETID FROM TICKETS WHERE COUNTERPARTYID = ? AND OUTBOUND = 'Y' ORDER BY SEQNO", t.getID());
		try {
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				t.addCounterpartyTicketID(rs.getString(1));
			}
		} finally {
			s.close();
		}
	}

	private ZOrder findOrder(List<Message> messages, String ticketID) {
		for (Message m : messages) {
			// The first ZOrder in MESSAGEID order is taken as the ticket's order.
			if (m instanceof ZOrder) {
				return (ZOrder) m;
			}
		}
		Log.warning(CLASSNAME, "findOrder", "Ticket " + ticketID + " has no stored order; it is not loaded.");
		return null;
	}

	/** Applies the ticket's messages other than its order, in the order they were stored. */
	private void applyMessages(Ticket t, List<Message> messages) {
		for (Message m : messages) {
			// This compares identity, so only the order object itself is skipped; a second stored
			// order reaches the default branch and is only logged.
			if (m == t.getOrder()) {
				continue;
			}
			// Type codes: 2 execution, 3 cancel, 4 status, 6 cancel reject, 7 replace, 22 DK
			// trade.
			switch (m.getType()) {
				case 2: t.addExecution((Execution) m); break;
				case 3: t.addOrderCancel((OrderCancel) m); break;
				case 4: t.addOrderStatus((OrderStatus) m); break;
				case 6: t.addCancelReject((CancelReject) m); break;
				case 7: t.addOrderReplace((OrderReplace) m); break;
				case 22: t.addDKTrade((DKTrade) m); break;
				default:
					Log.info(CLASSNAME, "applyMessages", "Message of type " + m.getType() + " on ticket " + t.getID() + " left out.");
			}
		}
	}

	/** The messages of a condition on MESSAGES, in the order they were stored. */
	private List<Message> loadMessages(Connection c, String condition, Object... parameters) throws SQLException {
		List<Message> messages = new ArrayList<Message>();
		PreparedStatement s = prepare(c, "SELECT " + MESSAGE_COLUMNS + " FROM MESSAGES WHERE " + condition + " ORDER BY MESSAGEID", parameters);
		try {
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				// RAW holds the persisted FIX string; a type the factory does not handle parses to
				// null.
				Message m = FixDataFactoryProducer.getFixDataFactory().createMessage(rs.getString(7), Message.SOH);
				if (m == null) {
					Log.warning(CLASSNAME, "loadMessages", "Skipped a stored message of a type not handled: " + rs.getString(7));
					continue;
				}
				// INBOUND is read first because the IOI and Allocation branches below need it.
				boolean inbound = "Y".equals(rs.getString(2));
				// The ticket ID is not part of RAW, so it is restored from its own column.
				if (m instanceof TicketMessage) {
					((TicketMessage) m).TicketID = rs.getString(3);
				}
				m.setBasketID(rs.getString(4));
				m.setWaveID(rs.getString(5));
				m.setDestinationName(rs.getString(6));
				if (m instanceof IOI) {
					((IOI) m).setInbound(inbound);
				} else if (m instanceof Allocation) {
					// Allocations sent out are the sell side's.
					((Allocation) m).setSellSide(!inbound);
				}
				messages.add(m);
			}
		} finally {
			s.close();
		}
		return messages;
	}

	/* ==================== JDBC ==================== */

	/** Closes the connection, and the flat file, so that the next write starts the next one. */
	public synchronized void resetConnection() throws SQLException {
		session.getConnection().close();
		try {
			// Closing the flat file makes the next write open a new file, named later than the
			// last.
			flatFile.close();
		} catch (IOException e) {
			// The IOException is wrapped to fit the method's SQLException signature.
			throw new SQLException("Cannot close the flat file: " + e, e);
		}
	}

	private Connection begin() throws SQLException {
		Connection c = session.getConnection();
		// Auto-commit is turned off on every call, so each public call's statements commit or roll
		// back together.
		c.setAutoCommit(false);
		return c;
	}

	private void commit(Connection c) throws SQLException {
		// The flat file lines are written before the JDBC commit; a write failure throws here, and
		// the caller's catch rolls back through failed().
		if (!pending.isEmpty()) {
			writePending();
		}
		c.commit();
		// Only a change from down to up is announced; the flag is checked and set under the
		// listeners lock, so two adapters do not both announce it.
		synchronized (listeners) {
			if (databaseUp) {
				return;
			}
			databaseUp = true;
		}
		Log.notice(CLASSNAME, "commit", "The trade database answers again.");
		fireStatus(new StatusInfo(StatusInfo.OK, "The trade database answers again."));
	}

	/**
	 * Rolls a failed call back and tells the listeners; when the connection no longer answers,
	 * it is closed, to be opened anew by the next call, and the listeners hear the database is
	 * down. Returns the error, for the caller to throw.
	 */
	private Exception failed(Connection c, String method, Exception e) {
		Log.error(CLASSNAME, method, "Trade database call failed: " + e, e);
		// The failed call's pending lines are dropped, so they do not join the next transaction.
		pending.clear();
		boolean answers = false;
		if (c != null) {
			try {
				// isValid waits up to 5 seconds; a connection whose rollback throws stays marked
				// as not answering.
				c.rollback();
				answers = c.isValid(5);
			} catch (SQLException rollbackError) {
				Log.warning(CLASSNAME, method, "Rollback failed: " + rollbackError);
			}
			if (!answers) {
				try {
					c.close();
				} catch (SQLException closeError) {
					// it is opened anew either way
				}
			}
		}
		// Every listener hears every failure, errors other than SQL ones included; a listener that
		// throws does not stop the others.
		for (DBEngineListener listener : listeners) {
			try {
				listener.exceptionThrown(new DBEngineEvent(this, e));
			} catch (RuntimeException listenerError) {
				Log.error(CLASSNAME, method, "DB engine listener failed", listenerError);
			}
		}
		// Only an SQL error on a connection that no longer answers marks the database down, and
		// only the first such failure after an up state fires the ERROR status.
		if (!answers && e instanceof SQLException) {
			synchronized (listeners) {
				if (!databaseUp) {
					return e;
				}
				databaseUp = false;
			}
			fireStatus(new StatusInfo(StatusInfo.ERROR, "The trade database does not answer: " + e.getMessage()));
		}
		return e;
	}

	private void fireStatus(StatusInfo status) {
		for (DBEngineListener listener : listeners) {
			try {
				listener.onDBEngineStatusEvent(status);
			} catch (RuntimeException listenerError) {
				Log.error(CLASSNAME, "fireStatus", "DB engine listener failed", listenerError);
			}
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... parameters) throws SQLException {
		PreparedStatement s = c.prepareStatement(sql);
		try {
			for (int i = 0; i < parameters.length; i++) {
				// A null is bound as a VARCHAR NULL, because setObject has no value to take a type
				// from.
				if (parameters[i] == null) {
					s.setNull(i + 1, Types.VARCHAR);
				} else {
					s.setObject(i + 1, parameters[i]);
				}
			}
		} catch (SQLException e) {
			// The statement is closed on a binding failure, since the caller never receives it to
			// close.
			s.close();
			throw e;
		}
		return s;
	}

	/**
	 * Runs the statement or, while the server runs with a trade monitor, keeps it for the flat file
	 * and answers no row count (SUCCESS_NO_INFO). The trade monitor keeps a transaction's lines in
	 * a set, so a line the transaction already holds ends it and starts the next.
	 */
	private int update(Connection c, String sql, Object... parameters) throws SQLException {
		if (PropertyFile.getInstance().isFlatFileOn()) {
			// The statement is rendered with its values as literals, one line of the flat file.
			String statement = FlatFileWriter.statement(sql, parameters);
			// Example: if this transaction already pends a line equal to the new one, the pending
			// lines are written with COMMIT; and a new set starts with the new line, so the repeat
			// is not lost in the set.
			if (!pending.add(statement)) {
				writePending();
				pending.add(statement);
			}
			// This is -2; callers that need a count check for it.
			return Statement.SUCCESS_NO_INFO;
		}
		PreparedStatement s = prepare(c, sql, parameters);
		try {
			return s.executeUpdate();
		} finally {
			s.close();
		}
	}

	/**
	 * Updates the row whose key (the first keys of the columns) holds the values given, or inserts
	 * it, in one statement, right whatever the table holds when it runs; with seqNo, a new row
	 * takes SEQNO from TRADEDB_SEQ.
	 */
	private void merge(Connection c, String table, int keys, boolean seqNo, String columns, Object... values) throws SQLException {
		String[] names = columns.split(", ");
		StringBuilder on = new StringBuilder();
		StringBuilder set = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i < keys) {
				on.append(i == 0 ? "T." : " AND T.").append(names[i]).append(" = ?");
			} else {
				set.append(i == keys ? "" : ", ").append(names[i]).append(" = ?");
			}
			marks.append(i == 0 ? "?" : ", ?");
		}
		// Each value is bound twice, once for ON and SET and again for INSERT. Example:
		// UNIQUEVALUES with 2 keys and columns USERID, MSGTYPE, LOWERBOUND gives ON (T.USERID = ?
		// AND T.MSGTYPE = ?), UPDATE SET LOWERBOUND = ?, then INSERT (...) VALUES (?, ?, ?). That
		// makes six marks, bound as u, t, v, u, t, v.
		Object[] parameters = Arrays.copyOf(values, 2 * values.length);
		System.arraycopy(values, 0, parameters, values.length, values.length);
		// USING DUAL takes no source rows; all values come from the bound marks.
		update(c, "MERGE INTO " + table + " T USING DUAL ON (" + on + ") WHEN MATCHED THEN UPDATE SET " + set + " WHEN NOT MATCHED THEN INSERT ("
				+ columns + (seqNo ? ", SEQNO" : "") + ") VALUES (" + marks + (seqNo ? ", TRADEDB_SEQ.NEXTVAL" : "") + ")", parameters);
	}

	/**
	 * While the server runs with a trade monitor, has it move what is left of the flat files to the
	 * tables, so that a read sees what this server wrote. It is asked twice, as the first request
	 * may reach it between its last read of the file and its commit.
	 */
	private static void catchUp() throws Exception {
		if (PropertyFile.getInstance().isFlatFileOn()) {
			ITradeMonitor tradeMonitor = TradeMonitorFactory.getTradeMonitor();
			// The call is made twice on purpose, as the javadoc explains.
			tradeMonitor.moveRemainingFlatFileToDatabase();
			tradeMonitor.moveRemainingFlatFileToDatabase();
		}
	}

	/** Writes the transaction's statements to the flat file, then COMMIT;. */
	private void writePending() throws SQLException {
		try {
			flatFile.write(pending);
		} catch (IOException e) {
			throw new SQLException("Cannot write the flat file: " + e, e);
		} finally {
			// The set is cleared whether the write succeeded or not.
			pending.clear();
		}
	}

	/** The first column of the first row, or null if there is no row. */
	private static String value(Connection c, String sql, Object... parameters) throws SQLException {
		PreparedStatement s = prepare(c, sql, parameters);
		try {
			ResultSet rs = s.executeQuery();
			// Only the first row is read; further rows are ignored.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			s.close();
		}
	}

	private static boolean exists(Connection c, String sql, Object... parameters) throws SQLException {
		PreparedStatement s = prepare(c, sql, parameters);
		try {
			// True when the query returns any row.
			return s.executeQuery().next();
		} finally {
			s.close();
		}
	}

	/**
	 * The 'Y' and 'N' values of every flag column.
	 */
	private static String flag(boolean value) {
		return value ? "Y" : "N";
	}

	private static String ticketID(Message m) {
		// The ticket ID is a public field of TicketMessage; every other message has none.
		return m instanceof TicketMessage ? ((TicketMessage) m).TicketID : null;
	}

	/** Customer, account, strategy and symbol as one key; a null part differs from an empty one. */
	private static String positionKey(String... parts) throws UnsupportedEncodingException {
		StringBuilder key = new StringBuilder();
		for (String part : parts) {
			// '!' marks a null part and '=' starts a present one, each ended by '&'. Example:
			// customer C, account null, strategy S1 and symbol X give =C&!&=S1&=X&, while an empty
			// account would give =C&=&=S1&=X&.
			key.append(part == null ? "!" : "=" + URLEncoder.encode(part, "UTF-8")).append('&');
		}
		return key.toString();
	}

	/** User-defined fields as name=value pairs, URL-encoded and joined by '&'; null if none. */
	private static String encode(Map<String, String> values) throws UnsupportedEncodingException {
		// With no UDFs the column stores NULL, which decode reads back as an empty map.
		if (values == null || values.isEmpty()) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			// A null value is written as the bare name, which decode reads back as null. Example:
			// a with "x y" and b with null gives a=x+y&b, in the map's iteration order.
			if (entry.getValue() != null) {
				text.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		return text.toString();
	}

	private static Map<String, String> decode(String text) throws UnsupportedEncodingException {
		Map<String, String> values = new HashMap<String, String>();
		if (text != null && text.length() > 0) {
			// encode percent-encodes any '&' or '=' inside names and values, so splitting on them
			// here cannot cut a name or value apart.
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				// A pair without '=' maps its name to null, matching how encode writes a null
				// value.
				values.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}
}
