package com.brirador.zclasses;

/**
 * The groups of users who share baskets changed; the listeners read the new groups from the
 * {@link GroupManager}.
 */
public class GroupEvent {
}
