package com.aldavio.configuration.ui.editor.mapping.data;

import java.io.Serializable;

/**
 * The value of a mapping setting: a table mapping incoming values to others.
 */
public class MappingData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final GridData gridData;

	public MappingData(GridData gridData) {
		this.gridData = gridData;
	}

	public GridData getGridData() {
		return gridData;
	}

	public String toString() {
		return "MappingData" + gridData.getRows();
	}
}
