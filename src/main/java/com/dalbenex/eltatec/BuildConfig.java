package com.dalbenex.eltatec;

public final class BuildConfig {

}
