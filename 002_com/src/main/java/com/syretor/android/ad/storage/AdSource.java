/*
 * Holds one ad source row: its identifiers, quota, weight, and the show and click counters that
 * replaceSources carries across configuration updates.
 */
package com.syretor.android.ad.storage;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class AdSource {

    private String adPosition;

	private String sourceId;
	private String sourceToken;
    private String zoneId;
    private int quota;
    private int weight;

    private long showCount;
    private long clickCount;

    public String getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(String adPosition) {
        this.adPosition = adPosition;
    }

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceToken() {
		return sourceToken;
	}

	public void setSourceToken(String sourceToken) {
		this.sourceToken = sourceToken;
	}

    /**
     * Never returns null, so inserts into the NOT NULL zone_id column get "" when the id is unset.
     */
    public String getZoneId() {
        return (zoneId == null) ? "" : zoneId;
    }

    /**
     * Trims only the whole string before splitting, so " a, b" gives ["a", " b"] with the inner
     * space kept, unlike getZoneIds. A null or empty id gives null, and the list from
     * Arrays.asList has a fixed size.
     */
    public List<String> getZoneIdList() {
        return TextUtils.isEmpty(zoneId) ? null : Arrays.asList(zoneId.trim().split(","));
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public int getQuota() {
        return this.quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public int getWeight() {
        return this.weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getShowCount() {
        return showCount;
    }

    public void setShowCount(long showCount) {
        this.showCount = showCount;
    }

    public long getClickCount() {
        return clickCount;
    }

    public void setClickCount(long clickCount) {
        this.clickCount = clickCount;
    }

    /**
     * Leaves out the show and click counts.
     */
    @Override
    public String toString() {
        return "[adPosition=" + this.adPosition + ", adSourceId=" + this.sourceId + ", adSourceToken=" + this.sourceToken
                + ", adZoneId=" + this.zoneId + ", quota=" + this.quota + ", weight=" + this.weight + "]";
    }
}
