/*
 * Tells OnHomeCommand what to show on return; only raShowSearchResults keeps the keyword.
 */
package eu.ixtetro.LexMed;

enum ResumeAction
{
	raNone,
	raShowSearchResults,
	raShowIcd9Browser,
	raShowIcd10Browser
}
