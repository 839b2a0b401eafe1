// Stand-in for Facebook Audience Network's com.facebook.ads.Ad (not served as a jar): the members the project calls.
package com.facebook.ads;

public interface Ad {

    void destroy();
}
