package com.jaldevo.Wallet_E;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int splash=0x7f020001;
    }
    public static final class string {
        public static final int ATTENTION=0x7f040000;
        public static final int GRANT_ACCESS_COARSE_LOCATION=0x7f040001;
        public static final int GT_proxy_url=0x7f040002;
        public static final int SET=0x7f040003;
        public static final int activity_name=0x7f040004;
        public static final int app_name=0x7f040005;
        public static final int launcher_name=0x7f040006;
    }
    public static final class xml {
        public static final int config=0x7f030000;
    }
}
