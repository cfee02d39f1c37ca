/*
 * Three ad states: enabled, disabled, or not yet known.
 */
package eu.ixtetro.LexMed;

public enum AdState {

    UNKNOWN,
    ENABLED,
    DISABLED
}
