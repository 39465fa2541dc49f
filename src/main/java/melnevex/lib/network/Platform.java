/*
 * Three named constants with no fields or behaviour; their ordinals follow declaration order.
 */
package melnevex.lib.network;

public enum Platform {
    Facebook,
    Melnevex,
    Samsung
}
