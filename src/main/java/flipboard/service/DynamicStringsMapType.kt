package flipboard.service

import flipboard.json.TypeDescriptor

/**
 * The type the dynamic strings are read as: a map by key. The full file maps each locale to its
 * strings, a cached locale's file maps each key to its string; both read as a map of values.
 */
class DynamicStringsMapType : TypeDescriptor<Map<String, Any>>()
