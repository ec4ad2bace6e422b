package com.velrezo.ssh;

public final class R {
  private R() {}
}
