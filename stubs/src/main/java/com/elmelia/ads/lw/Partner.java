/*
 * Stand-in for the Elmelia mediation host's Partner: one ad network entry of the host's configuration
 * (network name, ad type such as "inview" for native cards, the network's placement id).
 */
package com.elmelia.ads.lw;

public class Partner {
    private final String partnerName;
    private final String type;
    private final String adPlacement;

    public Partner(String partnerName, String type, String adPlacement) {
        this.partnerName = partnerName;
        this.type = type;
        this.adPlacement = adPlacement;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getType() {
        return type;
    }

    public String getAdPlacement() {
        return adPlacement;
    }
}
