package kit.internal.dependency;

/**
 * Stand-in for the kit framework (not served by any registry): a task a kit's task waits for.
 */
public interface Dependency {
}
