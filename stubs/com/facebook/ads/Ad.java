// Stand-in for Facebook Audience Network's Ad (com.facebook.ads): the ad that its listener's
// callbacks name.
package com.facebook.ads;

public interface Ad {
}
