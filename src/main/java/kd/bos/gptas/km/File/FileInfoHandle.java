/*
 * Declares only a static logger and no other members.
 */
package kd.bos.gptas.km.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 知识库文件信息处理
 */
public class FileInfoHandle {
    private static final Logger log = LoggerFactory.getLogger(FileInfoHandle.class);

}
