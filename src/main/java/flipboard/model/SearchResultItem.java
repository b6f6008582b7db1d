package flipboard.model;

import flipboard.json.JsonSerializable;

/**
 * One row of search results: a section, magazine, topic or person found, or a row the list adds
 * itself (a category's header, its "more" row, the typed query). feedType tells them apart.
 */
public class SearchResultItem extends JsonSerializable {
    /**
     * Flap.SearchType sends topic, magazine, profile, source and autosuggest to the server as
     * search types, so changing one of these values changes the request.
     */
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_SOURCE = "source";
    /**
     * header_sub and more mark rows that the list adds itself.
     */
    public static final String FEED_TYPE_HEADER_SUB = "header_sub";
    public static final String FEED_TYPE_MORE = "more";
    public static final String FEED_TYPE_AUTO_SUGGEST = "autosuggest";

    public String title;
    public String feedType;
    public String category;
    public String remoteid;
    public String imageURL;
    public String description;
    public String magazineAuthor;
    public String metricsDisplay;
    public String service;
}
