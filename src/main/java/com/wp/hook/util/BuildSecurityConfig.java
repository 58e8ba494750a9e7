package com.wp.hook.util;

public final class BuildSecurityConfig {
    public static final boolean SECURITY_ENFORCED = Boolean.parseBoolean("true");
    public static final boolean BLOCK_DEBUGGER = Boolean.parseBoolean("true");
    public static final boolean WEB_CONTENTS_DEBUGGING = Boolean.parseBoolean("false");
    public static final String SIGNING_CERT_SHA256 = "FB7850A95D4E75DF0FB78E81BD5BDC6548B23195A6FA28563A9244FB245330F1";

    private BuildSecurityConfig() {}
}
