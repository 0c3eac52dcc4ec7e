// Stand-in for Play services' connection-failed listener, called by its short name; the served basement lacks it.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public interface e_2 {
    void i(ConnectionResult connectionResult);
}
