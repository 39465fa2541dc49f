package melnevex.lib.analytic;

/**
 * The subscription term a purchase click is for; logged by name.
 */
public enum SubscriptionType {
    Monthly,
    Yearly
}
