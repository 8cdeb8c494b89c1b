package com.brirador.zclasses;

import java.io.Serializable;

/**
 * Named by IDataSource; its members come with the code that reads them.
 */
public class ProfileList implements Serializable {
	private static final long serialVersionUID = 1L;
}
