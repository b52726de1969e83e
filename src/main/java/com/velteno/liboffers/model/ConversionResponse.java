/*
 * Plain mutable holder of five string fields, each with a getter and a setter. Every field starts
 * null until its setter runs, and the setters accept null and overwrite without checks.
 */
package com.velteno.liboffers.model;

public class ConversionResponse {
	private String trackingId;
	private String splitGroup;
	private String imageName;
	private String sourceId;
	private String targetId;

	public String getImageName() {
		return imageName;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getSplitGroup() {
		return splitGroup;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setSplitGroup(String splitGroup) {
		this.splitGroup = splitGroup;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

}
