/*
 * Immutable value passed in a list to LLMService.markerAware; all three fields are fixed at
 * construction.
 */
package kd.bos.gptas.api.llm;

/**
 * 标记定义：起始标记、结束标记，以及标记内的内容是否参与流式输出
 */
public class Marker {
    private final String startTag;
    private final String endTag;
    private final boolean isStream;

    public Marker(String startTag, String endTag, boolean isStream) {
        this.startTag = startTag;
        this.endTag = endTag;
        this.isStream = isStream;
    }

    public String getStartTag() {
        return startTag;
    }

    public String getEndTag() {
        return endTag;
    }

    public boolean isStream() {
        return isStream;
    }
}
