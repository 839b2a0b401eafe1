package com.duapps.ad.video2;

public final class NameValuePair {

    /**
     * Request name
     */
    String name;

    /**
     * Request value
     */
    String value;

    /**
     * Construct NameValuePair
     *
     * @param name
     * @param value
     */
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

}
