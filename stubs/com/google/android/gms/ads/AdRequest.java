// Stand-in for the ad library's request, which is not served here: an empty request that the
// stand-in AdView accepts.
package com.google.android.gms.ads;

public final class AdRequest {
  private AdRequest() {
  }

  public static final class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
