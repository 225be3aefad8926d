package tech.fenmeria.ikrequestobfuscation;

public final class R {
    private R() {}

    public static final class string {
        public static final int ah_version_ikrequestobfuscation = 0x7f110030;

        private string() {}
    }
}
