package com.aldavio.clientstartup;

import java.io.Serializable;

/**
 * A resource a user's client is given when it starts.
 */
public class ResourceDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;
}
