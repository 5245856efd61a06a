package com.norrafen.app;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 0x7f040006;
        public static int ic_norrafen = 0x7f040007;
    }

    public static final class style {
        private style() {}

        public static int Theme_Norrafen = 0x7f090009;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0b0000;
    }
}
