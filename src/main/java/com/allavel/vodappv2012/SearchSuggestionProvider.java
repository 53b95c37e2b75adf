/*
 * Registers the inherited suggestion provider under this package's authority string and the
 * inherited mode at construction.
 */
package com.allavel.vodappv2012;

public class SearchSuggestionProvider extends
		com.allavel.vodapp.SearchSuggestionProvider {

	public static String AUTHORITY = "com.allavel.vodappv2012.SearchSuggestionProvider";
	
	public SearchSuggestionProvider(){
		setupSuggestions(AUTHORITY, MODE);
	}
	
}
