package com.brirador.base;

/**
 * Positions added to a collection, or edits of positions.
 */
public class PositionEvent {

	private final Position[] positions;
	private EditPosition[] editPositions;

	public PositionEvent(Position[] positions) {
		this.positions = positions;
	}

	/** Positions added; loaded tells that they were read from the database, which no listener asks. */
	public PositionEvent(Position[] positions, boolean loaded) {
		this(positions);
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
}
