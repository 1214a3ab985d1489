/*
 * Checks the two markdown splitters. The header splitter makes one document per section, with the
 * path of enclosing headers as metadata. The large splitter also cuts an overlong section into
 * overlapping pieces numbered by chunk_sequence.
 */
package kd.bos.gptas.common.splitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.common.splitter.MarkdownHeaderTextSplitter.Document;
import kd.bos.gptas.common.splitter.MarkdownHeaderTextSplitter.HeaderConfig;

import org.junit.jupiter.api.Test;

class MarkdownSplitterTest {

    @Test
    void headerSplitterKeepsTheHeaderPathOfEachSection() {
        // With the default configuration "#", "##" and "###" fill header_1, header_2 and header_3.
        List<Document> docs = new MarkdownHeaderTextSplitter().splitText(
            "# A\nintro\n## B\nbody b\n### C\nbody c\n## D\nbody d");

        // The four sections are intro, body b, body c and body d; header lines are not part of any
        // content.
        assertEquals(4, docs.size());
        assertEquals("intro", docs.get(0).getPageContent());
        assertEquals(Map.of("header_1", "A"), docs.get(0).getMetadata());
        assertEquals(Map.of("header_1", "A", "header_2", "B", "header_3", "C"), docs.get(2).getMetadata());
        // a new "##" ends the previous "##" and the "###" under it
        assertEquals("body d", docs.get(3).getPageContent());
        assertEquals(Map.of("header_1", "A", "header_2", "D"), docs.get(3).getMetadata());
    }

    @Test
    void largeSplitterCutsLongSectionsWithOverlapAndSequence() {
        String body = "first sentence is here. second sentence is here. third sentence is here.";
        // Only "#" splits sections here, so "T" and "Short" are the two sections before any
        // cutting.
        LargeMarkdownSplitter splitter =
            new LargeMarkdownSplitter(List.of(new HeaderConfig("#", "header_1")), 40, 10);

        List<Document> docs = splitter.splitText("# T\n" + body + "\n# Short\nsmall");

        assertEquals(4, docs.size());
        // The 72-character body exceeds 40, so it is cut at sentence ends; each later piece starts
        // with the last 10 characters of the one before, "e is here.", giving 10 + 1 + 24 = 35
        // characters for the second piece.
        assertEquals("first sentence is here.", docs.get(0).getPageContent());
        assertEquals("e is here. second sentence is here.", docs.get(1).getPageContent());
        assertEquals("e is here. third sentence is here.", docs.get(2).getPageContent());
        for (int i = 0; i < 3; i++) {
            assertEquals(String.valueOf(i + 1), docs.get(i).getMetadata().get("chunk_sequence"));
            assertEquals("T", docs.get(i).getMetadata().get("header_1"));
        }
        assertEquals("small", docs.get(3).getPageContent());
        // "small" fits in one piece, so that section is not numbered and has no chunk_sequence
        // key.
        assertTrue(!docs.get(3).getMetadata().containsKey("chunk_sequence"));
    }
}
