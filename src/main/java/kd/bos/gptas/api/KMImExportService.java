/*
 * Declares batch export of an entity's stored vectors to a stream and batch import of them back
 * into an entity.
 */
package kd.bos.gptas.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 知识库向量导出导入服务
 */
public interface KMImExportService {

    long batchExport(OutputStream outputStream, String entityId, List<Long> ids) throws IOException;

    long batchImport(InputStream inputStream, String entityId) throws IOException;
}
