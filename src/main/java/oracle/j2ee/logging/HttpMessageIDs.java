package oracle.j2ee.logging;

/**
 * Message IDs of the HTTP log messages. The bundles that implement it list their keys as literals,
 * so it holds no constants yet.
 */
public interface HttpMessageIDs {
}
