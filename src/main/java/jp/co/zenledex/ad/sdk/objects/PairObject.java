/*
 * Immutable key and content pair; the constructor keeps both strings as given, does not check
 * either, and the getters return them.
 */
package jp.co.zenledex.ad.sdk.objects;

/**
 * A key and its content, e.g. a badge character and the url of its image.
 */
public class PairObject {

	private final String key;
	private final String content;

	/**
	 * @param key the key, e.g. "7" or "new"
	 * @param content the content, e.g. an image url
	 */
	public PairObject(String key, String content) {
		this.key = key;
		this.content = content;
	}

	public String getKey() {
		return key;
	}

	public String getContent() {
		return content;
	}
}
