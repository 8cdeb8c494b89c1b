package com.brirador.zclasses;

/**
 * Told when the groups of users who share baskets change.
 */
public interface GroupListener {

	void handleGroupChange(GroupEvent groupEvent);
}
