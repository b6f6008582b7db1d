// Stand-in for the GoldenGate library's JavaScriptBridge (com.flipboard.goldengate): keeps the JSON
// serializer that bridges share.
package com.flipboard.goldengate;

public abstract class JavaScriptBridge {
    private static JsonSerializer jsonSerializer;

    public static void setJsonSerializer(JsonSerializer serializer) {
        jsonSerializer = serializer;
    }
}
