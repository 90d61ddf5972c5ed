package app.annotation;

import java.io.Serializable;
import java.util.Date;

/**
 * A new note starts with empty title and text, the current time and index 0.
 */
public class ScanNote implements Serializable {
    /**
     * 标题
     */
    public String title;
    /**
     * 文本内容
     */
    public String text;
    /**
     * 创建时间
     */
    public Date createdAt;
    public int index;

    /**
     * 初始化
     */
    public ScanNote() {
        title = new String("");
        text = new String("");
        createdAt = new Date();
        index = 0;
    }
}
