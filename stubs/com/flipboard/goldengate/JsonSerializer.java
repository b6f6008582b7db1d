// Stand-in for the GoldenGate library's JsonSerializer (com.flipboard.goldengate): the JSON conversion
// that a JavaScriptBridge uses for the values it passes to and from a WebView.
package com.flipboard.goldengate;

public interface JsonSerializer {
    <T> String toJson(T stuff);

    <T> T fromJson(String json, Class<T> type);
}
