/*
 * Buffers appended text and hands it out in slices according to the SlideModel the caller sets
 * before each slide. MarkerProcessor reads the whole buffer through getContent to locate tags. It
 * then uses POINT to cut at a tag, SAFE to release text while holding back a tail, and FINISH to
 * drain everything.
 */
package kd.bos.gptas.common.llm.marker.processor;

/**
 * 滑动窗口处理器类
 * 用于处理文本流中的标记识别，通过滑动窗口技术实现标记内容的精确提取
 */
public class SlidingWindowProcessor {
    
    /** 用于存储当前滑动窗口内容的字符串构建器 */
    private StringBuilder content;
    
    /** 滑动窗口的最小保留大小 */
    private int minRetainSize;
    
    /** 当前的滑动模式 */
    private SlideModel currentSlideModel;
    
    /**
     * 滑动窗口模式枚举
     * SAFE: 安全模式，保留一定大小的内容不处理
     * POINT: 点处理模式，精确处理指定位置的内容
     * FINISH: 完成模式，处理所有剩余内容
     */
    public enum SlideModel{
        SAFE, POINT, FINISH
    }
    
    /**
     * 构造函数，初始化滑动窗口处理器
     * 
     * @param size 滑动窗口大小，最小保留大小为窗口大小的一半
     */
    public SlidingWindowProcessor(int size){
        this.content = new StringBuilder();
        // The kept tail is half the size, rounded down, e.g. size 16 keeps 8 chars.
        this.minRetainSize = size / 2;
        this.currentSlideModel = SlideModel.SAFE;
    }
    
    /**
     * 向滑动窗口中添加内容
     * 
     * @param s 要添加的字符串
     */
    public void input(String s){
        content.append(s);
    }
    
    /**
     * 获取当前滑动窗口中的内容
     * 
     * @return 当前窗口内容的字符串表示
     */
    public String getContent(){
        return content.toString();
    }
    
    /**
     * 设置当前的滑动模式
     * 
     * @param slideModel 要设置的滑动模式
     */
    public void setState(SlideModel slideModel){
        this.currentSlideModel = slideModel;
    }
    
    /**
     * 执行滑动操作，根据当前模式处理内容
     * 
     * @return 根据当前模式处理后的内容字符串
     */
    public String slide(){
        return slide(null, null);
    }
    
    /**
     * 执行带参数的滑动操作，根据当前模式处理指定位置的内容
     * 
     * @param pos 处理起始位置（可选，用于POINT模式）
     * @param length 处理长度（可选，用于POINT模式）
     * @return 根据当前模式处理后的内容字符串
     */
    public String slide(Integer pos, Integer length){
        // 如果内容为空，直接返回空字符串
        if (content.length() == 0) {
            return "";
        }
        String result = "";
        switch(currentSlideModel){
            case SAFE:
                // 安全模式：仅当内容长度超过最小保留大小时才处理
                if (content.length() <= minRetainSize) {
                    return result;
                }
                // 计算可移动的长度
                int moveLength = content.length() - minRetainSize;
                result = content.substring(0, moveLength);
                content.delete(0, moveLength);
                break;
            case POINT:
                // 点处理模式：精确处理指定位置的内容
                if (pos == null || length == null || pos < 0 || length <= 0 || pos + length > content.length()) {
                    // A rejected request returns an empty string and leaves the buffer untouched,
                    // so the no-argument slide yields nothing in POINT mode.
                    return result;
                }
                // Returns the text before pos and deletes it together with the length chars after
                // it, e.g. "ab<t>c" with pos 2 and length 3 returns "ab" and leaves "c".
                result = content.substring(0, pos);
                content.delete(0, pos + length);
                break;
            case FINISH:
                // 完成模式：处理所有剩余内容
                result = content.toString();
                content.delete(0, content.length());
                break;
            default:
                // 默认情况下返回空字符串
        }
        return result;
    }
}
