package kit;

/**
 * Stand-in for the kit framework (not served by any registry): the init callback a kit stores.
 */
public interface InitCallback<T> {
}
