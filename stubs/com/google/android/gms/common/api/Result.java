// Stand-in for Google Play services' Result (play-services-basement): the outcome of a call to the
// local Play services stand-in in stubs/.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
