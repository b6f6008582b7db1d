package flipboard.service

import flipboard.json.TypeDescriptor

/** The type of trendingSearches.json: a list of queries. */
class TrendingSearchesTypeDescriptor : TypeDescriptor<List<String>>()
