package com.google.android.gms.ads;

import android.os.Bundle;

// SKELETON: stand-in to be written (issue 8)
public final class AdRequest {
    public static final class Builder {
        public Builder addTestDevice(String device) { return this; }
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) { return this; }
        public AdRequest build() { return new AdRequest(); }
    }
}
