package com.ralnoro.metaexchange.batch.util;

import java.io.Serializable;

/**
 * One choice of a bridge parameter: the text shown to the user and the value passed to the bridge.
 */
public class OptionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String displayValue;

	private String value;

	public OptionInfo(final String displayValue, final String value) {
		this.displayValue = displayValue;
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public String getValue() {
		return value;
	}
}
