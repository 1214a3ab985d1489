/*
 * Splits Markdown text into Document sections tagged with the headers that enclose them. splitText
 * reads trimmed lines, treats a line as a header when it starts with a configured separator
 * followed by a space or nothing, and keeps a stack of open headers whose texts form the metadata
 * of later lines. Blank lines and headers close the pending paragraph, and aggregateLinesToChunks
 * then merges neighbouring paragraphs with equal metadata. The static headerPair map supplies the
 * default separators and the level order Document.toString uses for its title.
 */
package kd.bos.gptas.common.splitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MarkdownHeaderTextSplitter {
    private final List<HeaderConfig> headersToSplitOn;

    /**
     * Longest separator first on a new list, so with overlapping custom separators the most
     * specific one is tried first and the caller's list is left as is.
     */
    public MarkdownHeaderTextSplitter(List<HeaderConfig> headersToSplitOn) {
        this.headersToSplitOn = headersToSplitOn.stream()
                .sorted((a, b) -> b.getSeparator().length() - a.getSeparator().length())
                .collect(Collectors.toList());
    }

    /**
     * Insertion order runs from level 1 to 10; getTitle relies on it to find the two deepest
     * headers.
     */
    private static final Map<String, String> headerPair = new LinkedHashMap<>();
    private static final List<HeaderConfig> headerConfigs;
    static {
        headerPair.put("#", "header_1");
        headerPair.put("##", "header_2");
        headerPair.put("###", "header_3");
        headerPair.put("####", "header_4");
        headerPair.put("#####", "header_5");
        headerPair.put("######", "header_6");
        headerPair.put("#######", "header_7");
        headerPair.put("########", "header_8");
        headerPair.put("#########", "header_9");
        headerPair.put("##########", "header_10");
        headerConfigs = headerPair.entrySet().stream()
                .map(entry -> new HeaderConfig(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    public MarkdownHeaderTextSplitter() {
        this(MarkdownHeaderTextSplitter.headerConfigs);
    }

    public List<Document> splitText(String text) {
        // String.split drops trailing empty strings, and the later trim removes any \r left by
        // \r\n line ends.
        String[] lines = text.split("\n");
        List<LineWithMetadata> linesWithMetadata = new ArrayList<>();
        List<String> currentContent = new ArrayList<>();
        Map<String, String> currentMetadata = new HashMap<>();
        List<HeaderInfo> headerStack = new ArrayList<>();
        Map<String, String> initialMetadata = new HashMap<>();

        for (String line : lines) {
            String strippedLine = line.trim();
            boolean isHeader = false;

            for (HeaderConfig headerConfig : headersToSplitOn) {
                String sep = headerConfig.getSeparator();
                // The separator must be followed by a space or end the line, so "#Title" stays
                // body text.
                if (strippedLine.startsWith(sep) &&
                        (strippedLine.length() == sep.length() || strippedLine.charAt(sep.length()) == ' ')) {
                    isHeader = true;
                    // A config with a null key still ends the paragraph and drops its header line,
                    // but changes no metadata.
                    if (headerConfig.getMetadataKey() != null) {
                        int currentHeaderLevel = sep.length();
                        // Every open header at this level or deeper is closed, e.g. [# A, ## B,
                        // ### C] followed by ## D leaves [# A, ## D] and removes header_3.
                        while (!headerStack.isEmpty() &&
                                headerStack.get(headerStack.size() - 1).getLevel() >= currentHeaderLevel) {
                            HeaderInfo poppedHeader = headerStack.remove(headerStack.size() - 1);
                            initialMetadata.remove(poppedHeader.getName());
                        }

                        HeaderInfo header = new HeaderInfo();
                        header.setLevel(currentHeaderLevel);
                        header.setName(headerConfig.getMetadataKey());
                        header.setData(strippedLine.substring(sep.length()).trim());

                        headerStack.add(header);
                        initialMetadata.put(header.getName(), header.getData());
                    }

                    // currentMetadata is refreshed only at the end of each pass, so the flushed
                    // paragraph keeps the headers in force before this line.
                    if (!currentContent.isEmpty()) {
                        LineWithMetadata lineWithMetadata = new LineWithMetadata();
                        lineWithMetadata.setContent(String.join("\n", currentContent));
                        lineWithMetadata.setMetadata(new LinkedHashMap<>(currentMetadata));
                        linesWithMetadata.add(lineWithMetadata);
                        currentContent.clear();
                    }
                    break;
                }
            }

            // Body lines are stored trimmed, so indentation is lost; a blank line ends the
            // paragraph without changing metadata.
            if (!isHeader) {
                if (!strippedLine.isEmpty()) {
                    currentContent.add(strippedLine);
                } else if (!currentContent.isEmpty()) {
                    LineWithMetadata lineWithMetadata = new LineWithMetadata();
                    lineWithMetadata.setContent(String.join("\n", currentContent));
                    lineWithMetadata.setMetadata(new LinkedHashMap<>(currentMetadata));
                    linesWithMetadata.add(lineWithMetadata);
                    currentContent.clear();
                }
            }

            currentMetadata = new HashMap<>(initialMetadata);
        }

        if (!currentContent.isEmpty()) {
            LineWithMetadata lineWithMetadata = new LineWithMetadata();
            lineWithMetadata.setContent(String.join("\n", currentContent));
            lineWithMetadata.setMetadata(currentMetadata);
            linesWithMetadata.add(lineWithMetadata);
        }

        return this.aggregateLinesToChunks(linesWithMetadata);
    }

    /**
     * Merges only adjacent entries with equal metadata, joined by two spaces and a newline, a
     * Markdown hard break; paragraphs split by a blank line under the same headers become one
     * Document.
     */
    private List<Document> aggregateLinesToChunks(List<LineWithMetadata> lines) {
        List<LineWithMetadata> aggregatedChunks = new ArrayList<>();

        for (LineWithMetadata line : lines) {
            if (!aggregatedChunks.isEmpty() &&
                    aggregatedChunks.get(aggregatedChunks.size() - 1).getMetadata().equals(line.getMetadata())) {
                LineWithMetadata lastChunk = aggregatedChunks.get(aggregatedChunks.size() - 1);
                lastChunk.setContent(lastChunk.getContent() + "  \n" + line.getContent());
            } else {
                aggregatedChunks.add(line);
            }
        }

        return aggregatedChunks.stream()
                .map(chunk -> new Document(chunk.getContent(), chunk.getMetadata()))
                .collect(Collectors.toList());
    }

    /**
     * Mutable holder; LargeMarkdownSplitter rewrites pageContent for overlap and copies metadata
     * before adding keys.
     */
    public static class Document {
        private String pageContent;
        private Map<String, String> metadata;

        public Document(String pageContent, Map<String, String> metadata) {
            this.pageContent = pageContent;
            this.metadata = metadata;
        }

        public String getPageContent() { return pageContent; }
        public void setPageContent(String pageContent) { this.pageContent = pageContent; }
        public Map<String, String> getMetadata() { return metadata; }
        public void setMetadata(Map<String, String> metadata) { this.metadata = metadata; }

        @Override
        public String toString() { return getTitle() + '\n' + pageContent; }

        /**
         * Walks header_1 to header_10 and keeps the last two non-blank titles, e.g. header_1
         * "Intro", header_2 "Setup", header_3 "Steps" gives "Setup Steps"; with one header the
         * result starts with a space, with none it is a single space.
         */
        private String getTitle() {
            String preTitle = "";
            String curTitle = "";
            for (String headerKey : MarkdownHeaderTextSplitter.headerPair.values()) {
                String title = metadata.get(headerKey);
                if (StringUtils.isNotBlank(title)) {
                    preTitle = curTitle;
                    curTitle = title;
                }
            }
            return preTitle + " " + curTitle;
        }
    }

    /**
     * The separator's length doubles as the header level, and a null metadataKey makes the header
     * a boundary only.
     */
    public static class HeaderConfig {
        private String separator;
        private String metadataKey;

        public HeaderConfig(String separator, String metadataKey) {
            this.separator = separator;
            this.metadataKey = metadataKey;
        }

        public String getSeparator() { return separator; }
        public void setSeparator(String separator) { this.separator = separator; }
        public String getMetadataKey() { return metadataKey; }
        public void setMetadataKey(String metadataKey) { this.metadataKey = metadataKey; }

    }

    /**
     * One open header on splitText's stack: level is the separator length, name the metadata key,
     * data the header text.
     */
    public static class HeaderInfo {
        private int level;
        private String name;
        private String data;

        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getData() { return data; }
        public void setData(String data) { this.data = data; }

    }

    /**
     * A flushed paragraph with the metadata snapshot in force when it was collected.
     */
    public static class LineWithMetadata {
        private String content;
        private Map<String, String> metadata;

        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public Map<String, String> getMetadata() { return metadata; }
        public void setMetadata(Map<String, String> metadata) { this.metadata = metadata; }
    }
}
