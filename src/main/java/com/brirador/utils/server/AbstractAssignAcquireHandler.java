package com.brirador.utils.server;

import com.brirador.base.Basket;
import com.brirador.base.EditBSS;
import com.brirador.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Words the symbols a user acquired or assigned; subclasses decide where the text goes.
 */
public abstract class AbstractAssignAcquireHandler implements IAssignAcquireHandler {

	public abstract void logAssignAcquireInfo(String subid, Basket b, EditBSS[] editBSS);

	public void symbolsAquired(String subid, Basket basket, EditBSS[] editBSS) {
		logAssignAcquireInfo(subid, basket, editBSS);
	}

	public void symbolsAquired(String subid, String basketId, EditBSS[] editBSS) {
		String message = getAssignAcquireInfo(subid, basketId, editBSS);
		if (message != null) {
			Log.notice("AssignAcquire", "symbolsAcquired", message);
		}
	}

	/**
	 * E.g. "User u1 acquired symbols [IBM, MSFT] of basket B1" or "User u1 assigned symbols [IBM]
	 * of basket B1 to u2", one sentence per user group; null when no edit sets a user group.
	 */
	public String getAssignAcquireInfo(String subid, Basket b, EditBSS[] editBSS) {
		return getAssignAcquireInfo(subid, b == null ? null : b.getID(), editBSS);
	}

	private String getAssignAcquireInfo(String subid, String basketId, EditBSS[] editBSS) {
		if (editBSS == null) {
			return null;
		}
		Map<String, List<Object>> symbolsByGroup = new LinkedHashMap<String, List<Object>>();
		for (EditBSS edit : editBSS) {
			if (edit != null && edit.containsKey(EditBSS.USER_GROUP)) {
				String group = String.valueOf(edit.get(EditBSS.USER_GROUP));
				List<Object> symbols = symbolsByGroup.get(group);
				if (symbols == null) {
					symbols = new ArrayList<Object>();
					symbolsByGroup.put(group, symbols);
				}
				symbols.add(edit.get(EditBSS.SYMBOL));
			}
		}
		if (symbolsByGroup.isEmpty()) {
			return null;
		}
		StringBuilder message = new StringBuilder();
		for (Map.Entry<String, List<Object>> entry : symbolsByGroup.entrySet()) {
			if (message.length() > 0) {
				message.append("; ");
			}
			boolean acquired = entry.getKey().equals(subid);
			message.append("User ").append(subid).append(acquired ? " acquired" : " assigned").append(" symbols ")
					.append(entry.getValue()).append(" of basket ").append(basketId);
			if (!acquired) {
				message.append(" to ").append(entry.getKey());
			}
		}
		return message.toString();
	}
}
