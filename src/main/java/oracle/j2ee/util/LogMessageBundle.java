package oracle.j2ee.util;

import java.util.ListResourceBundle;

/**
 * Base of the log message bundles: each subclass lists its message IDs and texts in getContents().
 */
public abstract class LogMessageBundle extends ListResourceBundle
{
}
