package SolroRen.DB;

import java.util.TimeZone;

/// Configuration
public class Config {
    /// Default time format
    public static final String DefaultTimeFormat = "yyyy-MM-dd HH:mm:ss.SSSZZZ";

    /// Default time format with code=UTC for UTC date time
    public static final String ISO8601TimeFormatWithSlash = "yyyy/MM/dd'T'HH:mm:ss.SSS'Z'";

    /// Default time format with code=UTC for UTC date time
    public static final String ISO8601TimeFormatWithMinus = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /// UTC Time zone
    public static final TimeZone UTCTimeZone = TimeZone.getTimeZone("UTC");

    /// System shared new line parameter
    public static final String NewLine = System.getProperty("line.separator");

    /// Default encoding
    public static final String DefaultEncoding = "UTF-8";

    /// Empty string
    public static final String Empty = "";

    /// Library version
    public static final String Version = "2.2.1";

    /// Max parallel threads
    public static final int MaxParallelThread = 10;

    ///Class path prefix
    public static final String ClassPath = "classpath:";

    /// system path separator
    public static final String FileSeparator = System.getProperty("file.separator");

    //region constants for Paging and else
    public static final String keyTotalCount = "__pg_total_count";
    public static final String keyPageLimit = "__pg_limit";
    public static final String keyPageOffset = "__pg_offset";
    //endregion
}
