package com.brirador.utils.securitymaster.search;

import java.io.Serializable;

/**
 * A search of the security data as one object, which a client sends and the server hands to the
 * security search unchanged.
 */
public class SearchSecurityRequest implements Serializable {

	private static final long serialVersionUID = 1L;
}
