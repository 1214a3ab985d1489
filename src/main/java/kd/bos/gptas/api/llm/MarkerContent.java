/*
 * Carries one piece of model output and the Marker it belongs to. The marker is fixed, while end
 * and content stay mutable so a section can be completed in place.
 */
package kd.bos.gptas.api.llm;

/**
 * 标记内容：marker 为空时是普通内容
 */
public class MarkerContent {
    private final Marker marker;
    private boolean end;
    private String content;

    public MarkerContent(Marker marker, boolean end, String content) {
        this.marker = marker;
        this.end = end;
        this.content = content;
    }

    /**
     * The end flag is false and there is no marker.
     */
    public static MarkerContent create(String content) {
        return new MarkerContent(null, false, content);
    }

    /**
     * The arguments here are ordered content, marker, end, which differs from the constructor's
     * marker, end, content order.
     */
    public static MarkerContent create(String content, Marker marker, boolean end) {
        return new MarkerContent(marker, end, content);
    }

    public Marker getMarker() {
        return marker;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
