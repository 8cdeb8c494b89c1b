package com.brirador.utils.server;

import com.brirador.base.Basket;
import com.brirador.base.EditBSS;

/**
 * Told when a user changes the user group ("k") of basket symbols, i.e. takes the symbols for
 * himself (acquires) or gives them to another user group (assigns).
 */
public interface IAssignAcquireHandler {

	/** On the server: the edited basket itself. */
	public void symbolsAquired(String subid, Basket basket, EditBSS[] editBSS);

	/** On a client: the basket as named in the edit sent on by the server. */
	public void symbolsAquired(String subid, String basketId, EditBSS[] editBSS);
}
