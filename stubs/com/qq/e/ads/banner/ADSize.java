/*
 * Stand-in for the ad SDK's banner size, which no registry serves. Only what the app calls.
 */
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
