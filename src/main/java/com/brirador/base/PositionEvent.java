package com.brirador.base;

/**
 * Positions added to a collection, or edits of positions.
 */
public class PositionEvent {

	private final Position[] positions;
	private EditPosition[] editPositions;
	private boolean loaded;

	public PositionEvent(Position[] positions) {
		this.positions = positions;
	}

	/** Positions added; loaded is true when they were read from the database. */
	public PositionEvent(Position[] positions, boolean loaded) {
		this(positions);
		this.loaded = loaded;
	}

	/** Edits of positions; the positions are those the edits are for. */
	public PositionEvent(Position[] positions, EditPosition[] editPositions) {
		this(positions);
		this.editPositions = editPositions;
	}

	public Position[] getPositions() {
		return positions;
	}

	public EditPosition[] getEditPositions() {
		return editPositions;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
