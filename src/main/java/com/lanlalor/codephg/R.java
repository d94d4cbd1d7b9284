package com.lanlalor.codephg;

public final class R {
  private R() {}
}
