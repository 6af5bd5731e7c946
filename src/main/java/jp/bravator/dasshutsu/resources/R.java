package jp.bravator.dasshutsu.resources;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int filepaths = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}

        public static final int push_icon = 0x7f040021;
    }

    public static final class color {
        private color() {}

        public static final int colorAccent = 0x7f020000;
    }
}
