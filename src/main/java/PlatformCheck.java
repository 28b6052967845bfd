public final class PlatformCheck {
    
    /**
     * Returns true if the "sw_platform" setting equals "S60", ignoring case.
     * Returns false for null settings or a missing value.
     */
    public static final boolean isS60(AppSettings settings) {
        if (settings != null) {
            String v = settings.config.getValue("sw_platform");
            // Lowercasing both sides makes the match case-insensitive. The null check keeps
            // toLowerCase off a missing value.
            return (v != null && v.toLowerCase().equals("S60".toLowerCase()));
        }
        return false;
    }
}
