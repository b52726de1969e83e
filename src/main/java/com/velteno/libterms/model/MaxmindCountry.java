package com.velteno.libterms.model;

import java.io.Serializable;

/**
 * The country part of a MaxMind look-up.
 */
public class MaxmindCountry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String iso_code;

	public String getIso_code() {
		return iso_code;
	}

	public void setIso_code(String iso_code) {
		this.iso_code = iso_code;
	}
}
