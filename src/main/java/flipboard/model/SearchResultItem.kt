package flipboard.model

import flipboard.json.JsonSerializable

class SearchResultItem : JsonSerializable()
