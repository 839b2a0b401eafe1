/*
 * Holds one ad position's settings as they are read from or written to the position table, plus
 * its sources. The list is kept by reference and is filled by getPosition, or by the caller before
 * savePositions.
 */
package com.syretor.android.ad.storage;

import java.util.ArrayList;

public class AdPosition {

	private String adPosition;
	private long showDistance;
	private String showTimes;
	private ArrayList<AdSource> sources;

	public String getAdPosition() {
		return adPosition;
	}

	public void setAdPosition(String adPosition) {
		this.adPosition = adPosition;
	}

	public long getShowDistance() {
		return showDistance;
	}

	public void setShowDistance(long showDistance) {
		this.showDistance = showDistance;
	}

	public String getShowTimes() {
		return showTimes;
	}

	public void setShowTimes(String showTimes) {
		this.showTimes = showTimes;
	}

	public ArrayList<AdSource> getSources() {
		return sources;
	}

	public void setSources(ArrayList<AdSource> sources) {
		this.sources = sources;
	}
}
