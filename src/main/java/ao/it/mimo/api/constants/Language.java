/*
 * Enumerates three languages, each carrying a lowercase two-letter code string.
 */
package ao.it.mimo.api.constants;

public enum Language {

	PT("pt"), EN("en"), FR("fr");

	String language;

	private Language(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

}
