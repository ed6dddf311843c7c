package com.syroto.tm.ui.traces.internal;

/**
 * One trace of the traces view, as received and then annotated by the user. Traces are compared by
 * identity: two traces with the same content are different rows.
 */
public class FormattedTrace {

	/** Reception time, in milliseconds since the epoch. */
	private long timestamp;

	/** Rank among the traces of the same timestamp, from 1. */
	private long timestampID;

	/** Flow id. */
	private int id;

	/** Level, from 0; the line number for a dump trace. */
	private int level;

	/** Formatted message, or null. */
	private String message;

	/** User comment, or null. */
	private String comment;

	/** User marker, 0 for none. */
	private int marker;

	/** True if the trace was sent by the RTE. */
	private boolean fromRTE;

	/**
	 * No equals or hashCode is overridden, so traces match by reference; two rows with the same
	 * content stay two rows only while this holds.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestampID() {
		return timestampID;
	}

	public void setTimestampID(long timestampID) {
		this.timestampID = timestampID;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Null is accepted here and for the comment, so readers of either must allow for it.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getMarker() {
		return marker;
	}

	/**
	 * Zero means no marker; no range is checked here.
	 */
	public void setMarker(int marker) {
		this.marker = marker;
	}

	public boolean isFromRTE() {
		return fromRTE;
	}

	public void setFromRTE(boolean fromRTE) {
		this.fromRTE = fromRTE;
	}
}
