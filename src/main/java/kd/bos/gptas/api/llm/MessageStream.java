package kd.bos.gptas.api.llm;

import java.util.Iterator;

/**
 * 消息流：一次性的，不支持重复读取
 */
public interface MessageStream extends Iterator<String> {

    /**
     * 获取完整消息
     */
    String fetch();
}
