// Stand-in for the legacy Google AdMob mediation SDK (not rebuilt; it never calls a custom event): a banner size.
package com.google.ads;

public class AdSize {
}
