// Stand-in for the legacy Google AdMob mediation SDK (not rebuilt; it never calls a custom event): the request handed to a custom event.
package com.google.ads.mediation;

public class MediationAdRequest {
}
