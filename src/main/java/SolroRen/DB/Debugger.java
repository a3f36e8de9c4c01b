package SolroRen.DB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Logging
public class Debugger {
    /// Shared logger
    public static final Logger LogFactory = LoggerFactory.getLogger(Debugger.class);
}
