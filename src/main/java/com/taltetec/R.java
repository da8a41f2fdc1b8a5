package com.taltetec;

public final class R {
    private R() {}
}
