package com.melveVo.melveVo;

public final class R {
    private R() { }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher        = 0x7f0c0000;
        public static int ic_launcher_round  = 0x7f0c0001;
    }

    public static final class style {
        private style() { }
        public static int Theme_melveVo = 0x7f0e010a;
    }
}
