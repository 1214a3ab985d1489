/*
 * Splits a bundled Markdown document into sized chunks and prints each chunk's content and
 * metadata to standard output. `main` lists three header levels, each paired with a metadata key
 * name, and passes them to a `LargeMarkdownSplitter` with a 400-character limit and a
 * 100-character overlap. It then sends the text from `getText` through `splitText` and walks the
 * returned `Document` list in order. The splitter is held as its `MarkdownHeaderTextSplitter`
 * parent type, so any caller written against that type could take this subclass unchanged. No
 * state is shared between the two methods; `getText` only supplies a constant string.
 */
package kd.bos.gptas.common.splitter.example;

import java.util.Arrays;
import java.util.List;

import kd.bos.gptas.common.splitter.LargeMarkdownSplitter;
import kd.bos.gptas.common.splitter.MarkdownHeaderTextSplitter;

/**
 * The example of {@link LargeMarkdownSplitter} usage.
 */
public class LargeMarkdownSplitterExample {

    /**
     * The command-line arguments are ignored, so every run splits the same text with the same
     * settings and prints the same output. `Arrays.asList` gives a fixed-size list, so a splitter
     * that tried to add or remove header configs from it would throw
     * `UnsupportedOperationException`. The list order runs from one `#` to three. Each marker
     * string is paired with the key name it stands for, such as `##` with `header_2`. Only these
     * three levels are given, so a line starting with `####` is not one of the configured header
     * markers.
     */
    public static void main(String[] args) {
        // Define headers for Markdown splitting
        List<MarkdownHeaderTextSplitter.HeaderConfig> headers = Arrays.asList(
                new MarkdownHeaderTextSplitter.HeaderConfig("#", "header_1"),
                new MarkdownHeaderTextSplitter.HeaderConfig("##", "header_2"),
                new MarkdownHeaderTextSplitter.HeaderConfig("###", "header_3")
        );

        // Create LargeMarkdownSplitter
        //
        // Params:
        // maxCharacters - The maximum size of a chunk
        // overlap - Target minimum overlap between chunks
        MarkdownHeaderTextSplitter splitter = new LargeMarkdownSplitter(
                headers,
                400,  // maxCharacters
                100   // overlap
        );

        // The input is built in at compile time. To try other input, swap this call for any source
        // that returns the Markdown as a single `String`.
        String markdownText = getText(); // Your markdown text

        // Split the text
        List<MarkdownHeaderTextSplitter.Document> documents = splitter.splitText(markdownText);

        // Print results
        documents.forEach(doc -> {
            // Concatenating with `+` turns a null page content into the literal text `null`
            // instead of throwing. An empty chunk would print as a bare `Content: ` line.
            System.out.println("Content: " + doc.getPageContent());
            // The metadata is printed through its own `toString`, so the layout of this line
            // depends on the metadata's runtime type and not on this class.
            System.out.println("Metadata: " + doc.getMetadata());
            // The separator marks where one `Document` ends and the next begins. This lets a
            // reader compare neighbouring chunks by eye and check the 400-character limit and any
            // text repeated across a boundary.
            System.out.println("---");
        });
    }


    /**
     * Returns the sample Markdown used as splitter input. It is a two-part service description
     * with `#`, `##`, `###` and `####` headings, bullet lists, fenced `java` and `mermaid` blocks
     * and a numbered list. This mix tests how headings and code fences are treated during
     * splitting.
     */
    private static String getText() {
        // The Java text block strips the indentation shared by its lines. That is 16 spaces here,
        // set by the closing delimiter and the content lines. A line indented 20 spaces, such as
        // `class VectorService {`, therefore keeps 4 spaces, and the text ends with a newline.
        // Trailing spaces are normally removed, so `\s` is used where one must survive. For
        // example, `%n",\s` keeps a space at the end, and a line of 19 spaces plus `\s` becomes 3
        // spaces plus one space rather than an empty line. The runs of blank lines stay in the
        // string as empty lines. The whole text is many times longer than 400 characters, so the
        // size limit is actually exercised.
        return """
                # BOS-GPTAS-API
                
                BOS-GPTAS-API 是一个企业级智能服务框架，提供向量数据处理和大语言模型集成能力。本文档主要介绍向量服务部分，包括文本向量化存储、相似内容检索以及批量处理功能。
                
                
                
                ## 1. 向量服务 (Vector Service)
                
                
                
                ### 1.1 功能特性
                
                - **多模型支持**：集成多种主流Embedding模型
                  - Azure Embedding ADA 002 (1536维)
                  - Baidu Embedding V1 (384维)
                  - Baidu BGE Large ZH (1024维)
                  - Baidu TAO 8K (1024维)
                  - Kingdee Embedding (768维)
                - **向量化处理**：
                  - 支持单条和批量文本向量化
                  - 异步处理机制
                  - 任务进度跟踪
                - **相似内容检索**：
                  - 支持全局和指定范围的向量检索
                  - 支持TopK结果过滤
                  - 提供相似度评分
                - **数据管理**：完整的向量数据生命周期管理
                
                
                
                
                
                ### 1.2 API 接口
                
                服务接口通过 `VectorService` 提供，可通过 `VectorService.create(EmbeddingModel.xx)` 获取实例。
                
                #### 1.2.1 相似内容检索
                ```java
                // 全局范围搜索
                List<VectorResult> search(
                    List<String> formIds,      // 表单ID列表
                    String context,            // 搜索文本
                    int topK                   // 返回数量
                );
                
                // 指定chunk范围搜索
                List<VectorResult> search(
                    List<String> formIds,      // 表单ID列表
                    List<String> chunkIds,     // chunk ID列表
                    String context,            // 搜索文本
                    int topK                   // 返回数量
                );
                ```
                
                #### 1.2.2 向量化存储
                ```java
                // 单条存储
                void save(
                    String formId,            // 表单ID
                    Long chunkId,             // 数据块ID
                    String context,           // 文本内容
                );
                
                // 结构化存储
                void save(
                    Chunk chunk,              // 数据块对象
                );
                
                // 提交批量存储任务
                String submitSaveTask(
                    List<Chunk> chunks,           // 数据块列表
                    Consumer<List<Chunk>> resultCallBack  // 结果回调
                );
                
                // 任务进度查询
                VectorTask getSaveTask(String taskId);
                ```
                
                #### 1.2.3 数据管理
                ```java
                // 删除向量数据
                void delete(
                    List<Long> chunkIds,          // 数据块ID列表
                );
                ```
                
                
                
                ### 1.3 使用示例
                
                ```java
                // 获取服务实例
                VectorService vectorService = VectorService.create(EmbeddingModel.BAIDU_EMBEDDING_V1);
                
                // 存储向量化文本
                Chunk chunk = new Chunk(1000L, "FORM_001", "示例文本内容");
                vectorService.save(chunk);
                
                // 批量处理
                String taskId = vectorService.submitSaveTask(
                    chunkList,
                    successChunks -> {
                        // 处理成功的数据块
                        successChunks.forEach(c -> System.out.println("处理成功: " + c.getId()));
                    }
                );
                
                // 查询任务进度
                VectorTask task = vectorService.searchVectorTask(taskId);
                System.out.printf("处理进度: %d/%d%n",\s
                    task.getCompletedChunkCount(),\s
                    task.getTotalChunkCount());
                
                // 相似内容搜索
                List<VectorResult> results = vectorService.search(
                    Arrays.asList("FORM_001"),
                    "查询文本",
                    5  // topK
                );
                ```
                
                
                
                ### 1.4 工程结构
                
                ```mermaid
                classDiagram
                    class VectorService {
                        <<interface>>
                        +search(formIds, context, topK)
                        +search(formIds, chunkIds, context, topK)
                        +save(formId, chunkId, context)
                        +save(chunk)
                        +submitSaveTask(chunks, resultCallBack)
                        +getSaveTask(taskId)
                        +delete(chunkIds)
                    }
                   \s
                    class VectorTask {
                        +String taskId
                        +VectorTaskStatus status
                        +int totalChunkCount
                        +int completedChunkCount
                        +int successChunkCount
                        +int failedChunkCount
                        +Set<Long> knowledgeIds
                        +long startTime
                        +long updateTime
                    }
                   \s
                    class VectorTaskItem {
                        +String chunkId
                        +VectorTaskItemStatus status
                        +String traceId
                        +long updateTime
                    }
                   \s
                    class Chunk {
                        +Long id
                        +String formId
                        +String context
                        +Long knowledgeId
                    }
                   \s
                    class VectorResult {
                        +Chunk chunk
                        +float score
                        +int rank
                    }
                   \s
                    class EmbeddingModel {
                        <<enumeration>>
                        +AZURE_EMBEDDING_ADA_002
                        +BAIDU_EMBEDDING_V1
                        +BAIDU_EMBEDDING_BGE_LARGE_ZH
                        +BAIDU_EMBEDDING_TAO_8K
                        +KINGDEE_EMBEDDING
                        -int dimension
                        -String modelName
                        -String desc
                    }
                   \s
                    VectorService ..> Chunk
                    VectorService ..> EmbeddingModel
                    VectorService ..> VectorTask
                    VectorResult --> Chunk
                    VectorService ..> VectorResult
                    VectorTask ..> VectorTaskItem
                ```
                
                
                
                ### 1.5 核心模型
                
                #### 1.5.1 Chunk（数据块）
                
                文本块的基础数据结构，用于向量化处理：
                
                ```java
                public class Chunk {
                    Long id;          // 向量唯一标识
                    String formId;    // 表单/仓库标识
                    String context;   // 原始文本内容
                    Long knowledgeId;     // 知识库ID
                }
                ```
                
                #### 1.5.2 VectorTask（向量化任务）
                
                批量处理任务的状态和进度跟踪：
                
                ```java
                public class VectorTask {
                    String taskId;           // 任务标识
                    VectorTaskStatus status; // 任务状态
                    int totalChunkCount;     // 总数据块数
                    int completedChunkCount; // 已完成数
                    int successChunkCount;   // 成功数
                    int failedChunkCount;    // 失败数
                    long startTime;          // 开始时间
                    long updateTime;         // 更新时间
                }
                ```
                
                #### 1.5.3 VectorResult（检索结果）
                
                向量相似度查询结果：
                
                ```java
                public class VectorResult {
                    Chunk chunk;    // 匹配的数据块
                    float score;    // 相似度评分
                    int rank;       // 排名
                }
                ```
                
                
                
                ### 1.6 注意事项
                
                1. 向量模型选择：
                   - 不同模型的向量维度不同，需要根据应用场景选择合适的模型
                   - 建议在同一应用场景中保持模型一致性
                
                2. 批量处理：
                   - 支持异步处理，通过taskId跟踪进度
                   - 回调函数在并发环境下调用，需确保线程安全
                   - 建议实现错误重试机制
                
                3. 服务访问：
                   - 作为内部微服务，须通过ServiceFactory获取实例
                   - 建议在应用启动时进行服务连接测试
                
                
                
                ## 2. LLM服务 (Language Model Service)
                
                大语言模型服务提供统一的模型调用接口，支持流式输出和标记识别等高级特性。
                
                
                
                ### 2.1 功能特性
                
                - **统一调用接口**：支持多种LLM模型的统一访问
                - **流式输出**：支持实时流式返回模型输出
                - **标记识别**：
                  - 支持自定义标记的识别和提取
                  - 支持嵌套标记处理
                  - 支持优先级配置
                - **灵活扩展**：
                  - 支持自定义参数传递
                  - 支持输出内容的后处理
                
                
                
                ### 2.2 API 接口
                
                服务接口通过 `LLMService` 提供，可通过 `LLMService.create()` 获取实例。
                
                #### 2.2.1 基础模型调用
                ```java
                MessageStream llm(
                    String input,                // 输入文本
                    Map<String, Object> customParams  // 自定义参数
                );
                ```
                
                #### 2.2.2 标记感知处理
                ```java
                MarkedMessageStream markerAware(
                    MessageStream messageStream,  // 原始消息流
                    List<Marker> markers         // 标记定义列表
                );
                ```
                
                
                
                ### 2.3 使用示例
                
                #### 2.3.1 基础流式调用
                ```java
                // 获取服务实例
                LLMService llmService = LLMService.create();
                
                // 基础调用
                Map<String, Object> params = new HashMap<>();
                params.put("promptId", 1000); // promptId 为用户配置的GPT提示词ID (long)
                MessageStream stream = llmService.llm("请介绍一下你自己", params);
                
                // 使用迭代器处理输出
                while(stream.hasNext()) {
                    System.out.print(stream.next());
                }
                
                // 或者直接打印全部内容
                stream.print();
                ```
                
                
                
                #### 2.3.2 标记识别处理
                
                ```java
                // 定义标记
                List<Marker> markers = Arrays.asList(
                    new Marker("<kn>", "</kn>"),  // 知识标记
                    new Marker("<code>", "</code>")        // 代码标记
                );
                
                // 获取支持标记的消息流
                MarkedMessageStream markedStream = llmService.markerAware(stream, markers);
                
                // 流式处理带标记的内容
                markedStream.stream().forEach(pair -> {
                    if (pair.maker()) {
                        System.out.println("发现标记内容: " + pair.getContent());
                    } else {
                        System.out.print(pair.getContent());
                    }
                });
                
                // 获取所有标记内容
                List<MarkerContent> markerContents = markedStream.getAllMarkerContents();
                markerContents.forEach(content -> {
                    System.out.println("标记: " + content.getMarker().getStartTag());
                    System.out.println("内容: " + content.getContent());
                });
                ```
                
                
                
                ### 2.4 工程结构
                
                ```mermaid
                classDiagram
                    class LLMService {
                        <<interface>>
                        +llm(input, customParams)
                        +markerAware(messageStream, markers)
                    }
                   \s
                    class MessageStream {
                        <<interface>>
                        +fetch()
                        +hasNext()
                        +next()
                    }
                   \s
                    class MarkedMessageStream {
                        <<interface>>
                        +hasNext()
                        +next()
                        +stream()
                        +getAllMarkerContents()
                    }
                   \s
                    class Marker {
                        +String startTag
                        +String endTag
                        +boolean isStream
                    }
                   \s
                    class MarkerContent {
                        +Marker marker
                        +boolean end
                        +String content
                    }
                   \s
                    class MarkerPair~K,V~ {
                        +K content
                        +V markerContent
                    }
                   \s
                    LLMService ..> MessageStream
                    LLMService ..> MarkedMessageStream
                    MarkedMessageStream ..> MarkerPair
                    MarkerPair ..> MarkerContent
                    MarkerContent ..> Marker
                ```
                
                
                
                ### 2.5 核心模型
                
                
                
                #### 2.5.1 MessageStream（消息流）
                
                基础消息流接口，支持迭代和流式获取：
                
                ```java
                public interface MessageStream extends Iterator<String> {
                    String fetch();             // 获取完整消息
                }
                ```
                
                
                
                #### 2.5.2 Marker（标记定义）
                
                用于定义需要识别的文本标记：
                
                ```java
                public class Marker {
                    String startTag;    // 起始标记
                    String endTag;      // 结束标记
                    boolean isStream;   // 是否流式处理
                }
                ```
                
                
                
                #### 2.5.3 MarkerContent（标记内容）
                
                标记对应的内容数据：
                
                ```java
                public class MarkerContent {
                    Marker marker;    // 关联的标记
                    boolean end;      // 是否结束标记
                    String content;   // 标记内容
                }
                ```
                
                
                
                #### 2.5.4 MarkedMessageStream（带标记的消息流）
                
                支持标记识别的增强消息流：
                
                ```java
                public interface MarkedMessageStream extends Iterator<MarkerPair<String, MarkerContent>> {
                    Stream<MarkerPair<String, MarkerContent>> stream();  // 流式处理
                    List<MarkerContent> getAllMarkerContents();          // 获取所有标记内容
                }
                ```
                
                
                
                ### 2.6 注意事项
                
                1. 标记处理：
                   - 标记必须配对使用
                   - **不支持标记集合中有包含关系** ( "code" 与 "co" 有包含关系)
                   - **不支持标记嵌套**
                   
                2. 流式处理：
                   - **MessageStream是一次性的，不支持重复读取**
                   - 建议根据实际需求选择合适的处理方式（迭代/流式）
                   
                3. 自定义参数：
                   - **参数名称需要与模型支持的参数保持一致**
                   - 建议参考具体模型的参数说明
                   
                4. 错误处理：
                   - 建议实现异常处理机制
                   - 对于长文本处理，建议实现超时控制
                   
                """;
    }
}
