package com.brirador.neuron.client;

import com.brirador.base.AllocationAccount;
import com.brirador.base.Basket;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.zclasses.DBTradingFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the allocation accounts of the baskets in the basket store. Each call clears the errors
 * of the last one and records its own; callers that read them synchronize on this class.
 */
public final class AllocationController {

	private static final List<String> errors = new ArrayList<String>();

	private AllocationController() {
	}

	/** The errors of the last call. */
	public static synchronized List<String> getErrors() {
		return new ArrayList<String>(errors);
	}

	/** Adds the account to the basket; null if the basket is unknown or has the account. */
	public static synchronized AllocationAccount createAllocationAccount(String basketID, AllocationAccount account) {
		errors.clear();
		Basket basket = basket(basketID);
		if (basket == null) {
			return null;
		}
		synchronized (basket) {
			if (find(basket, account.getAccount()) >= 0) {
				errors.add("Basket " + basketID + " has the allocation account " + account.getAccount() + " already.");
				return null;
			}
			basket.getAllocationAccounts().add(account);
		}
		return account;
	}

	/** Puts the account in place of the basket's account of the same name. */
	public static synchronized boolean updateAllocationAccount(String basketID, AllocationAccount account) {
		errors.clear();
		Basket basket = basket(basketID);
		if (basket == null) {
			return false;
		}
		synchronized (basket) {
			int i = find(basket, account.getAccount());
			if (i < 0) {
				errors.add("Basket " + basketID + " has no allocation account " + account.getAccount() + ".");
				return false;
			}
			basket.getAllocationAccounts().set(i, account);
		}
		return true;
	}

	/** Removes the accounts of the list (AllocationAccounts or their names) from the basket. */
	public static synchronized void basketAllocationAccountsDeleted(String basketID, List accounts) {
		errors.clear();
		Basket basket = basket(basketID);
		if (basket == null) {
			return;
		}
		synchronized (basket) {
			for (Object account : accounts) {
				int i = find(basket, account instanceof AllocationAccount ? ((AllocationAccount) account).getAccount() : String.valueOf(account));
				if (i >= 0) {
					basket.getAllocationAccounts().remove(i);
				}
			}
		}
	}

	/** Stores the basket with its accounts in the trade database. */
	public static synchronized boolean saveAllocation(String subid, String basketID) {
		errors.clear();
		Basket basket = basket(basketID);
		if (basket == null) {
			return false;
		}
		try {
			DBTradingFactory.serverDB().updateBasket(basket);
			return true;
		} catch (Exception e) {
			errors.add("Basket " + basketID + " of " + subid + " could not be saved: " + e.getMessage());
			return false;
		}
	}

	private static Basket basket(String basketID) {
		Basket basket = ZConnection.getBasketStore().get(basketID);
		if (basket == null) {
			errors.add("No basket " + basketID + ".");
		}
		return basket;
	}

	private static int find(Basket basket, String account) {
		List<AllocationAccount> accounts = basket.getAllocationAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getAccount().equals(account)) {
				return i;
			}
		}
		return -1;
	}
}
