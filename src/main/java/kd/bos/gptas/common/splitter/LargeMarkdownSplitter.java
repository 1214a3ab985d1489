/*
 * Cuts each oversized header-based section into pieces along a sliding window. A window ends just
 * after the last delimiter of the highest-priority kind it contains, or at its end when it has
 * none, and the next window starts at that cut. Each piece gets its own copy of the section's
 * metadata plus a 1-based chunk_sequence, and later pieces carry a delimiter-aligned tail of the
 * piece before them.
 */
package kd.bos.gptas.common.splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Second-stage splitter: after header-based splitting, any section longer than
 * maxSize - overlapSize is cut into pieces, and each piece after the first is prefixed with the
 * tail of the previous piece.
 */
public class LargeMarkdownSplitter extends MarkdownHeaderTextSplitter {
    /**
     * 分块大小（字符数）
     */
    private final int maxSize;
    /**
     * 分块重叠区大小（字符数）
     */
    private final int overlapSize;


    /**
     * 定义分隔符优先级（从高到低）
     */
    private enum Delimiter {
        /**
         * Declaration order is the search priority, since values() is walked first to last.
         */
        LINE_BREAK('\n'),                       //换行符
        SENTENCE_END('。', '！', '？', '.', '!', '?'),   //句末标点
        SOFT_BREAK('，', '；', ',', ';', '、'),          //软换行
        SPACE(' ');                               //空格（最低优先级）

        private final Set<Character> chars;

        Delimiter(Character... chars) {
            this.chars = new HashSet<>(Arrays.asList(chars));
        }

        boolean matches(char c) {
            return chars.contains(c);
        }
    }

    public LargeMarkdownSplitter() {
        super();
        this.maxSize = 400;
        this.overlapSize = 100;
    }

    public LargeMarkdownSplitter(List<HeaderConfig> headersToSplitOn, int maxSize, int overlapSize) {
        super(headersToSplitOn);
        this.maxSize = maxSize;
        this.overlapSize = overlapSize;
    }

    @Override
    public List<Document> splitText(String text) {
        // 第一阶段：按 Markdown 结构分割（使用父类方法）
        List<Document> headerBasedChunks = super.splitText(text);

        // 第二阶段：处理超过 maxSize 的分块
        List<Document> refinedChunks = new ArrayList<>();

        for (Document chunk : headerBasedChunks) {
            // The threshold is maxSize - overlapSize rather than maxSize, so a later piece stays
            // near maxSize once overlap is added; with the defaults, sections over 300 characters
            // are split.
            if (chunk.getPageContent().length() > maxSize - overlapSize) {
                // 使用进一步分割
                refinedChunks.addAll(splitLargeChunk(chunk));
            } else {
                // Sections at or under the threshold keep the parent's metadata map and get no
                // chunk_sequence key.
                refinedChunks.add(chunk);
            }
        }

        return refinedChunks;
    }

    /**
     * 分割大块文档
     */
    List<Document> splitLargeChunk(Document chunk) {
        String content = chunk.getPageContent();
        List<Document> subChunks = new ArrayList<>(content.length());
        int position = 0;
        boolean isFirstChunk = true;

        // Each window begins at the previous split index in the untrimmed content, so whitespace
        // trimmed off a piece is not read again.
        while (position < content.length()) {
            // 提取标准分块
            StandardChunk standardChunk = getStandardChunk(content, position, isFirstChunk ? maxSize : maxSize - overlapSize);

            // 创建子分块
            Document doc = new Document(standardChunk.content, new HashMap<>(chunk.getMetadata()));
            // The metadata copy keeps this key out of the section and sibling pieces; the count is
            // taken before add, so numbering starts at 1.
            doc.getMetadata().put("chunk_sequence", String.valueOf(subChunks.size() + 1));
            subChunks.add(doc);

            // 为非首块添加重叠内容
            if (!isFirstChunk) {
                // This earlier piece may already carry its own overlap prefix; when it is no
                // longer than overlapSize, its whole text, prefix included, becomes the new
                // overlap.
                Document prevDoc = subChunks.get(subChunks.size() - 2);
                String overlapContent = getOverlapContent(prevDoc.getPageContent());
                if (overlapContent != null) {
                    // With the defaults a later piece can reach 401 characters: up to 300 of body,
                    // a space, and up to 100 of overlap.
                    doc.setPageContent(overlapContent + " " + doc.getPageContent());
                }
            }

            // 更新位置
            position = standardChunk.nextPosition;
            isFirstChunk = false;
        }

        return subChunks;
    }

    /**
     * 获取标准分块
     */
    private StandardChunk getStandardChunk(String content, int startPosition, int maxLength) {
        int endPosition = startPosition + maxLength;
        if (endPosition > content.length()) {
            endPosition = content.length();
        }

        int splitPoint = findLastDelimiterInOrder(content, startPosition, endPosition);

        // 如果找不到分隔符，在安全的字符边界分割
        if (splitPoint <= startPosition) {
            // With no delimiter the cut falls at the window end, moved back if needed so a
            // surrogate pair stays whole.
            splitPoint = findSafeCharBreak(content, endPosition);
        }

        // The delimiter sits before splitPoint, so it ends this piece; e.g. "Hi. Yo" split after
        // the full stop gives "Hi." and the next window starts at " Yo".
        return new StandardChunk(
                content.substring(startPosition, splitPoint).trim(),
                splitPoint
        );
    }

    /**
     * 按优先级查找分隔符
     */
    private int findLastDelimiterInOrder(String content, int startPos, int endPos) {
        // Each kind scans the whole window before the next is tried, so kind beats position: a
        // newline 10 characters in wins over a full stop 390 characters in.
        for (Delimiter delimiter : Delimiter.values()) {
            int splitPoint = findLastDelimiter(content, startPos, endPos, delimiter);
            if (splitPoint > startPos) {
                return splitPoint;
            }
        }
        return -1; // 没有找到分隔符
    }

    /**
     * 获取重叠内容
     */
    private String getOverlapContent(String content) {
        if (content == null || content.length() <= overlapSize) {
            return content;
        }

        // Keeps only the last overlapSize characters, then drops the partial text before the first
        // delimiter so the overlap starts at a break. For example, with overlapSize 100 on a
        // 250-character piece, the search covers indices 150 to 249.
        String searchContent = content.substring(Math.max(0, content.length() - overlapSize));
        int startPoint = findFirstDelimiterInOrder(searchContent);

        // No delimiter, or one only as the last character, keeps the whole tail rather than an
        // empty overlap.
        if (startPoint < 0 || startPoint == searchContent.length()) {
            return searchContent.trim();
        }

        return searchContent.substring(startPoint).trim();
    }

    /**
     * 查找第一个分隔符（按优先级）
     */
    private int findFirstDelimiterInOrder(String content) {
        // Scans forward for the first match of each kind in turn, so the overlap starts after the
        // tail's earliest newline even when a full stop comes sooner.
        for (Delimiter delimiter : Delimiter.values()) {
            for (int i = 0; i < content.length(); i++) {
                if (delimiter.matches(content.charAt(i))) {
                    return i + 1;
                }
            }
        }
        return -1; // 没有找到分隔符
    }

    /**
     * 在指定范围内从后向前查找最后一个分隔符
     */
    private int findLastDelimiter(String content, int startPos, int endPos, Delimiter delimiter) {
        for (int i = Math.min(endPos, content.length()) - 1; i >= startPos; i--) {
            if (delimiter.matches(content.charAt(i))) {
                return i + 1; // 返回分隔符之后的位置
            }
        }
        return -1;
    }

    /**
     * 安全的字符边界分割（不拆开代理对）
     */
    private int findSafeCharBreak(String content, int targetPos) {
        // 确保不超过内容长度
        if (targetPos >= content.length()) {
            return content.length();
        }

        // 向前回溯到有效的字符边界
        while (targetPos > 0 && !isCharBoundary(content.charAt(targetPos))) {
            // A low surrogate here means the cut would fall inside a pair, so it moves back before
            // the high surrogate.
            targetPos--;
        }

        return targetPos;
    }

    /**
     * 判断字符前是否为字符边界（不在代理对的两半之间）
     */
    private boolean isCharBoundary(char c) {
        return !Character.isLowSurrogate(c);
    }

    /**
     * 标准分块结果
     */
    private static class StandardChunk {
        final String content;
        final int nextPosition;

        StandardChunk(String content, int nextPosition) {
            this.content = content;
            this.nextPosition = nextPosition;
        }
    }
}
