/*
 * Saves and reloads the kill switch status as one global object through the configuration store,
 * under a fixed type and name. Loading catches errors and returns null, both when nothing is
 * stored and when the read or the cast fails, which leaves the caller to pick a default. Saving
 * logs failures and rethrows them as IllegalStateException.
 */
package com.aldavio.killswitch.core;

import com.brirador.utils.Log;
import com.brirador.utils.properties.ConfigUtilFactory;
import com.aldavio.killswitch.data.KillSwitchStatus;
import com.aldavio.killswitch.data.StatusKey;

final class KillSwitchDAO {

	private final String CLASSNAME = KillSwitchDAO.class.getName();
	/**
	 * Load and save use the same GLOBAL scope, TYPE and NAME, so the single saved record is the
	 * one loaded back.
	 */
	private final String TYPE = "KillSwitch";
	private final String NAME = "CurrentStatus";
	private static final class INSTANCE_HOLDER {
		private static final KillSwitchDAO INSTANCE = new KillSwitchDAO();
	}

	private KillSwitchDAO() {
	}

	static KillSwitchDAO getInstance() {
		return INSTANCE_HOLDER.INSTANCE;
	}

	KillSwitchStatus loadStatus() {
		KillSwitchStatus status = null;
		try {
			Object obj = ConfigUtilFactory.getInstance().loadObject("GLOBAL", TYPE, NAME);
			if (obj != null) {
				// The cast is inside the try, so a stored object of another type is logged and
				// treated as absent.
				status = (KillSwitchStatus) obj;
				Log.notice(CLASSNAME, "loadStatus", "Outbound Activity Status retrived from DB: " + status.allowOutboundActitivity());
			}
		} catch (Exception e) {
			Log.error(CLASSNAME, "loadStatus", "Failed to retrive status from DB  Exception: " + e.getMessage(), e);
		}
		return status;
	}

	void save(KillSwitchStatus status) {
		// Failures are logged and rethrown, and the in-memory status stays as it is.
		try {
			Log.notice(CLASSNAME, "updateDB", "Updating DB, saving status on request by user " + status.getMap().get(StatusKey.USER));
			ConfigUtilFactory.getInstance().saveObject("GLOBAL", TYPE, NAME, status);
		} catch (Exception e) {
			Log.error(CLASSNAME, "updateDB", "Unable to save kill switch status to DB. Status: " + status, e);
			throw new IllegalStateException("Unable to save kill switch status", e);
		}
	}

}
