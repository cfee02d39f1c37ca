package eu.ixtetro.BillingTools;

/**
 * Empty class with no members; nothing in the code refers to it.
 */
public class Security {

}
