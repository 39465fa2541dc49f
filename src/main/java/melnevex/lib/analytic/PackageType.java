package melnevex.lib.analytic;

/**
 * The kind of package a purchase click is for; logged by name.
 */
public enum PackageType {
    Buffet,
    ALaCarte
}
