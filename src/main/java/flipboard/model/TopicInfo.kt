package flipboard.model

import flipboard.json.JsonSerializable

open class TopicInfo(val remoteid: String) : JsonSerializable()
