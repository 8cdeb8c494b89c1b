package com.brirador.utils;

import com.brirador.base.Allocation;
import com.brirador.base.Basket;
import com.brirador.base.BasketSymbolStatus;
import com.brirador.base.EditBSS;
import com.brirador.base.Position;
import com.brirador.base.PositionKey;
import com.brirador.base.Ticket;
import com.brirador.base.Wave;
import com.brirador.base.WaveSymbolStatus;
import com.brirador.message.Execution;
import com.brirador.message.IOI;
import com.brirador.message.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The basket server's trade database: baskets with their symbols, waves and tickets, the
 * messages of the tickets, positions, IOIs, allocations, the archive and the unique-ID counters.
 * The implementation is named by the setting TRADE_DATABASE_CLASS and made with its no-arg
 * constructor. Message type codes are those of {@link Message#getType()} (1 order, 2 execution,
 * 3 order cancel, 4 order status, 5 IOI, 6 cancel reject, 7 order replace, 10 allocation, 22 DK
 * trade, ...).
 */
public interface IDBServerAdapter {

	/* ---------------- baskets ---------------- */

	/** Stores a new basket with its symbols, their inbound tickets and any waves it has. */
	public void saveBasket(Basket basket) throws Exception;

	/** Stores the basket's customer, account and strategy, on the basket and its symbols. */
	public void updateBasket(Basket basket) throws Exception;

	/** Removes a basket with its symbols, waves and outbound tickets. */
	public void deleteBasket(String basketID) throws Exception;

	/** True when no basket, archived or not, has this ID yet. */
	public boolean isValidBasketID(String basketID) throws Exception;

	/**
	 * Marks baskets archived: they are no longer loaded, and the next {@link #doArchiving()}
	 * moves them to an archive file.
	 */
	public void archiveBaskets(String[] basketIDs) throws Exception;

	/** Stores new symbols of a regular basket, each under its basket ID. */
	public void saveBasketSymbolStatus(BasketSymbolStatus[] bss) throws Exception;

	/**
	 * Stores edited symbols of a regular basket; edits[i] is the edit applied to bss[i], whose
	 * symbol ("a") names the row, since an edit may rename the symbol.
	 */
	public void updateBasketSymbolStatus(BasketSymbolStatus[] bss, EditBSS[] edits) throws Exception;

	public void deleteBasketSymbolStatus(BasketSymbolStatus[] bss) throws Exception;

	/** As saveBasketSymbolStatus, for an index basket. */
	public void saveIndexBSS(BasketSymbolStatus[] bss) throws Exception;

	public void updateIndexBSS(BasketSymbolStatus[] bss, EditBSS[] edits) throws Exception;

	public void deleteIndexBSS(BasketSymbolStatus[] bss) throws Exception;

	/* ---------------- waves ---------------- */

	/** Stores a new wave with its symbols and, with withTickets, its tickets. */
	public void saveWave(Wave wave, boolean withTickets) throws Exception;

	public void updateWave(Wave wave) throws Exception;

	public void saveWaveSymbolStatus(WaveSymbolStatus wss) throws Exception;

	public void updateWaveSymbolStatus(WaveSymbolStatus[] wss) throws Exception;

	/* ---------------- tickets and messages ---------------- */

	/**
	 * Stores tickets with the messages bound to them. With replace, a ticket already stored is
	 * stored anew; without, it is left as it is.
	 */
	public void saveTickets(Ticket[] tickets, boolean outbound, boolean replace) throws Exception;

	/**
	 * Stores one message; inbound tells its direction. A new order (type 1) also makes its
	 * ticket.
	 */
	public void saveMessage(boolean inbound, Message message, short type) throws Exception;

	public void saveMessages(Message[] messages, short type, boolean inbound) throws Exception;

	/** Deletes stored messages of the type by their unique IDs; outbound tells their direction. */
	public void deleteMessage(boolean outbound, Message[] messages, short type) throws Exception;

	/** Stores edited messages anew; the value is the direction, 1 outbound or 2 inbound. */
	public void updateMessage(Map<Message, Integer> messages) throws Exception;

	public void deleteAllIOI(Map clientid, boolean inbound) throws Exception;

	/** Deletes executions that belong to no stored ticket. */
	public void deleteUnsolicitedExecutions(Map clientid, Execution[] executions) throws Exception;

	/** Deletes inbound tickets with their messages. */
	public void deleteInboundOrders(String[] ticketIDs) throws Exception;

	/**
	 * Marks inbound tickets, and the outbound tickets made for them, archived; the next
	 * {@link #doArchiving()} moves them to an archive file.
	 */
	public void archiveInboundTickets(String subid, List ticketIDs) throws Exception;

	/* ---------------- positions ---------------- */

	public void savePosition(String subid, Position[] positions) throws Exception;

	public void updatePosition(String subid, Position[] positions) throws Exception;

	public void deletePosition(String subid, PositionKey[] keys) throws Exception;

	/* ---------------- loading ---------------- */

	/**
	 * The baskets and the tickets outside baskets, as lists under the keys "baskets" (regular
	 * baskets), "indexes" (index baskets), "newinboundtickets" (inbound tickets not yet worked),
	 * "inboundticketsofoutboundorders" (inbound tickets with outbound orders made for them) and
	 * "outboundticketsofinboundorders" (those outbound orders).
	 */
	public HashMap getAllBaskets(String subid) throws Exception;

	public Position[] getPositions(String subid) throws Exception;

	public IOI[] getIOIs() throws Exception;

	public Allocation[] getAllocations() throws Exception;

	/** The listener hears of database errors and of the database going down and coming back. */
	public void registerListener(DBEngineListener listener);

	/* ---------------- archive ---------------- */

	/**
	 * Moves the baskets and inbound tickets marked archived, with all that belongs to them, from
	 * the database to a new archive file.
	 */
	public void doArchiving() throws Exception;

	/** Records the contents of an archive file, so that its baskets can be listed and unarchived. */
	public void importArchivedData(String fileName) throws Exception;

	/** The names of the archive files, sorted. */
	public String[] getArchivedFiles() throws Exception;

	/**
	 * Brings baskets of an imported archive file back, each as a basket named "ARC_" and its ID;
	 * index chooses index baskets or regular ones. The inbound tickets of the file and their
	 * outbound orders come back with the first baskets unarchived from it. The map holds the
	 * lists "baskets", and "inboundtickets" and "outboundtickets" when there are such tickets.
	 */
	public Map unArchiveBaskets(String subid, String[] basketIDs, boolean index, String fileName) throws Exception;

	/**
	 * The baskets of an imported archive file not yet unarchived, index or regular ones: per
	 * basket its ID, side, customer, account, strategy and number of symbols.
	 */
	public String[][] getUnarchivedBaskets(String subid, boolean index, String fileName) throws Exception;

	/* ---------------- lookups ---------------- */

	/** The custom columns of a user, each a String[] of its name and definition, in order. */
	public List getCustomColumns(String compid, String subid) throws Exception;

	/** The messages staged for a user, in order. */
	public List getStagingMessages(String subid) throws Exception;

	/** The lower bound of the next block of unique values of a user and message type; 0 at first. */
	public int getUniqueValue(String userID, short messageType) throws Exception;

	public void setUniqueValue(String userID, short messageType, int value) throws Exception;

	/** Closes the connection to the database; the next call opens a new one. */
	public void resetConnection() throws Exception;
}
