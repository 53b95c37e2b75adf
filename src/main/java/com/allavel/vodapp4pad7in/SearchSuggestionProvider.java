/*
 * Registers the inherited suggestion provider under this package's own authority string, using the
 * inherited mode.
 */
package com.allavel.vodapp4pad7in;

public class SearchSuggestionProvider extends
		com.allavel.vodapp.SearchSuggestionProvider {

	public static String AUTHORITY = "com.allavel.vodapp4pad7in.SearchSuggestionProvider";
	
	public SearchSuggestionProvider(){
		setupSuggestions(AUTHORITY, MODE);
	}
	
}
