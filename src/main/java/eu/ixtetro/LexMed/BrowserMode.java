/*
 * Three browsing modes; AppState stores them as the integers 0, 1 and 2.
 */
package eu.ixtetro.LexMed;

enum BrowserMode {bmNormal, bmFavourite, bmSearch};
