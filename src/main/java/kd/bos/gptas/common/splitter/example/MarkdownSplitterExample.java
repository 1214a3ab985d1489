/*
 * Builds a table of Markdown heading markers, splits a short Markdown string by those headings
 * with MarkdownHeaderTextSplitter, and prints each resulting document's text and metadata to
 * standard output.
 */
package kd.bos.gptas.common.splitter.example;

import java.util.Arrays;
import java.util.List;

import kd.bos.gptas.common.splitter.MarkdownHeaderTextSplitter;
import kd.bos.gptas.common.splitter.MarkdownHeaderTextSplitter.Document;
import kd.bos.gptas.common.splitter.MarkdownHeaderTextSplitter.HeaderConfig;

public class MarkdownSplitterExample {
    
    public static void main(String[] args) {
        // Each HeaderConfig pairs a heading marker with the metadata key it is recorded under;
        // markers of four to seven hashes all reuse "header_3", so those deeper levels share one
        // key with level three.
        List<HeaderConfig> headers = Arrays.asList(
            new HeaderConfig("#", "header_1"),
            new HeaderConfig("##", "header_2"),
            new HeaderConfig("###", "header_3"),
            new HeaderConfig("####", "header_3"),
            new HeaderConfig("#####", "header_3"),
            new HeaderConfig("######", "header_3"),
            new HeaderConfig("#######", "header_3")
        );
        
        MarkdownHeaderTextSplitter splitter = new MarkdownHeaderTextSplitter(headers);
        
        String markdownText = "# 主标题\n" +
            "            这是一级标题下的内容\n" +
            "\n" +
            "            ## 副标题\n" +
            "            这是二级标题下的内容\n" +
            "\n" +
            "            ### 小标题\n" +
            "            这是三级标题下的内容";
        
        // Each returned Document holds one section's text, with metadata built from the configured
        // keys.
        List<Document> documents = splitter.splitText(markdownText);
        
        // Prints content, then metadata, then a separator line, once per document in the order
        // returned.
        documents.forEach(doc -> {
            System.out.println("Content: " + doc.getPageContent());
            System.out.println("Metadata: " + doc.getMetadata());
            System.out.println("---");
        });
    }
}
