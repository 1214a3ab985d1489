/*
 * Generic immutable pair used as the element type of MarkedMessageStream.
 */
package kd.bos.gptas.api.llm;

/**
 * 文本与其标记内容
 */
public class MarkerPair<K, V> {
    private final K content;
    private final V markerContent;

    public MarkerPair(K content, V markerContent) {
        this.content = content;
        this.markerContent = markerContent;
    }

    public K getContent() {
        return content;
    }

    public V getMarkerContent() {
        return markerContent;
    }

    /**
     * Returns false when the value is null, is not a MarkerContent, or has no marker, because
     * instanceof already rejects null.
     */
    public boolean isMarked() {
        return markerContent instanceof MarkerContent && ((MarkerContent) markerContent).getMarker() != null;
    }
}
