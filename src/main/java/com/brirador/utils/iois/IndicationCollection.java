package com.brirador.utils.iois;

import com.brirador.message.IOI;
import com.brirador.utils.FilterableMap;

/**
 * Indications of interest by key: direction and IOIID, since an inbound and an outbound
 * indication may share an IOIID.
 */
public class IndicationCollection extends FilterableMap<String, IOI> {

	private static final long serialVersionUID = 1L;

	public static String getKey(IOI ioi) {
		return (ioi.isInbound() ? "I:" : "O:") + ioi.IOIID;
	}

	public synchronized void addIndication(IOI ioi) {
		put(getKey(ioi), ioi);
	}

	public synchronized void removeIndication(IOI[] iois) {
		for (IOI ioi : iois) {
			remove(getKey(ioi));
		}
	}
}
