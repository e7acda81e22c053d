package io.github.dalsaro.kugouautosignin;

public final class R {
    private R() {
    }

    public static final class array {
        public static int xposed_scope = 0x7f010000;

        private array() {
        }
    }
}
