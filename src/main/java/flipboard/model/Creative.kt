/*
 * JSON model holding a creative's optional Linear part.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class Creative(val Linear: Linear?): JsonSerializable()
