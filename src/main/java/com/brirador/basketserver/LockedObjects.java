package com.brirador.basketserver;

import java.io.Serializable;
import java.util.List;

/**
 * The baskets, messages and tickets locked on the basket server, each as a {@link LockedItem}
 * naming the object and the client holding it.
 */
public class LockedObjects implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One locked object and the client that holds its lock. */
	public static class LockedItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String id;
		private final String owner;

		public LockedItem(String id, String owner) {
			this.id = id;
			this.owner = owner;
		}

		public String getId() {
			return id;
		}

		/** The sub ID of the client holding the lock. */
		public String getOwner() {
			return owner;
		}
	}

	private List lockedBasketIDList;
	private List lockedMessageIDList;
	private List lockedTicketIDList;

	public List getLockedBasketIDList() {
		return lockedBasketIDList;
	}

	public void setLockedBasketIDList(List lockedBasketIDList) {
		this.lockedBasketIDList = lockedBasketIDList;
	}

	public List getLockedMessageIDList() {
		return lockedMessageIDList;
	}

	public void setLockedMessageIDList(List lockedMessageIDList) {
		this.lockedMessageIDList = lockedMessageIDList;
	}

	public List getLockedTicketIDList() {
		return lockedTicketIDList;
	}

	public void setLockedTicketIDList(List lockedTicketIDList) {
		this.lockedTicketIDList = lockedTicketIDList;
	}
}
