/*
 * Immutable pair of a converted DynamicObject and the converter's error messages, both kept as the
 * references passed in.
 */
package kd.bos.gptas.webapi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据转换结果：转换后的单据数据，以及转换器的错误信息。
 */
public class ConversionResult {

    private final DynamicObject data;
    private final List<String> errorInfo;

    public ConversionResult(DynamicObject data, List<String> errorInfo) {
        this.data = data;
        this.errorInfo = errorInfo;
    }

    public DynamicObject getData() {
        return data;
    }

    public List<String> getErrorInfo() {
        return errorInfo;
    }
}
