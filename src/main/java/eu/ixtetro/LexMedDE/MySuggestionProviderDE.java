/*
 * Extends the shared suggestion provider only to declare this package's own authority string.
 */
package eu.ixtetro.LexMedDE;

import eu.ixtetro.LexMed.MySuggestionProvider;

public class MySuggestionProviderDE extends MySuggestionProvider {
	public final static String AUTHORITY = "eu.ixtetro.LexMedDE.MySuggestionProviderDE";
}
