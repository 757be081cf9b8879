package welroren.secsignersigg;

/**
 * An empty marker interface.
 */
public interface Marker {
}
