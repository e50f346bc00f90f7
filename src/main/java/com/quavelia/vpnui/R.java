package com.quavelia.vpnui;

public final class R {
  private R() {}
}
