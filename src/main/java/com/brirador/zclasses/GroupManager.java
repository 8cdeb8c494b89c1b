package com.brirador.zclasses;

import com.brirador.base.Basket;
import com.brirador.sahara.communicator.ZConnection;
import com.brirador.utils.BasketCollection;
import com.brirador.utils.Log;
import com.brirador.utils.db.SessionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The groups of users who share baskets: a user sees the baskets of its own and those of the
 * users it shares with (SHAREDBASKETUSERS), the owner of a basket being its user ID or, where
 * that is not set, its sub ID; a basket with neither is everyone's. A user's group is read from the database when first needed, or
 * set with {@link #setGroupManagerData(Map)}.
 */
public final class GroupManager {

	private static final GroupManager singleton = new GroupManager();

	private final Map<String, String[]> groups = new HashMap<String, String[]>();
	private final List<GroupListener> listeners = new CopyOnWriteArrayList<GroupListener>();

	private GroupManager() {
	}

	public static GroupManager getInstance() {
		return singleton;
	}

	public void addGroupListener(GroupListener listener) {
		listeners.add(listener);
	}

	/** The IDs of the baskets in the basket store the user sees. */
	public String[] getBasketsForUser(String user) {
		Set<String> owners = new HashSet<String>(Arrays.asList(getSharedUsers(user)));
		owners.add(user);
		List<String> basketIDs = new ArrayList<String>();
		BasketCollection basketStore = ZConnection.getBasketStore();
		synchronized (basketStore) {
			for (Basket basket : basketStore.values()) {
				String owner = basket.getUserID() != null ? basket.getUserID() : basket.getSubID();
				if (owner == null || owners.contains(owner)) {
					basketIDs.add(basket.getID());
				}
			}
		}
		return basketIDs.toArray(new String[basketIDs.size()]);
	}

	/** Takes the groups given, the users each user shares with, and tells the listeners. */
	public void setGroupManagerData(Map groupData) {
		synchronized (groups) {
			groups.clear();
			if (groupData != null) {
				groups.putAll(groupData);
			}
		}
		GroupEvent event = new GroupEvent();
		for (GroupListener listener : listeners) {
			listener.handleGroupChange(event);
		}
	}

	private String[] getSharedUsers(String user) {
		synchronized (groups) {
			String[] shared = groups.get(user);
			if (shared == null) {
				try {
					shared = SessionFactory.getUserSession().getSharedUsers(user);
				} catch (Exception e) {
					Log.error("GroupManager", "getSharedUsers", "Cannot read the users " + user + " shares with", e);
					return new String[0];
				}
				groups.put(user, shared);
			}
			return shared;
		}
	}
}
