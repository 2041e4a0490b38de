/*
 * Maps four fixed profile-level-id fmtp strings to quality levels 0 to 3 and back.
 */
package ru.bralelix.rtuclient.core.misc;

public class FmtpProfileLevel {
    public static final String PROFILE_LEVEL_42C00B = "profile-level-id=42C00B";
    public static final String PROFILE_LEVEL_42C00C = "profile-level-id=42C00C";
    public static final String PROFILE_LEVEL_42C00D = "profile-level-id=42C00D";
    public static final String PROFILE_LEVEL_42C014 = "profile-level-id=42C014";
    public static final String DEFAULT_PROFILE_LEVEL = PROFILE_LEVEL_42C014;
    private static final int DEFAULT_QUALITY_LEVEL = 0;

    public static int qualityLevelForFmtp(String fmtp) {
        if (fmtp == null)
            return DEFAULT_QUALITY_LEVEL;

        // Removing whitespace lets "profile-level-id = 42C00C" match the constant. Matching stays
        // case-sensitive, the first constant found wins, and text with none of them gives 0.
        fmtp = fmtp.replaceAll("\\s+", "");
        if (fmtp.contains(PROFILE_LEVEL_42C00B)
        ) {
            return 0;
        } else if (fmtp.contains(PROFILE_LEVEL_42C00C)
        ) {
            return 1;
        } else if (fmtp.contains(PROFILE_LEVEL_42C00D)
        ) {
            return 2;
        } else if (fmtp.contains(PROFILE_LEVEL_42C014)
        ) {
            return 3;
        } else
            return DEFAULT_QUALITY_LEVEL;
    }

    public static String profileLevelForQualityLevel(int qualityLevel) {
        // Any value other than 0, 1 or 2, negative ones included, gives the 42C014 string.
        return (qualityLevel == 0)
                ? PROFILE_LEVEL_42C00B
                : (qualityLevel == 1)
                ? PROFILE_LEVEL_42C00C
                : (qualityLevel == 2)
                ? PROFILE_LEVEL_42C00D
                : PROFILE_LEVEL_42C014;
    }
}
