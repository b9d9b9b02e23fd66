package kit.internal.common;

/**
 * Stand-in for the kit framework (not served by any registry): the metadata a kit keeps.
 */
public class KitMetadata {
}
