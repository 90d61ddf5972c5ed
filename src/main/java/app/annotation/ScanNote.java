package app.annotation;

import java.io.Serializable;
import java.util.Date;

/**
 * The patient of the scans: a new one starts with empty name and ID, born now, sex 0 (female).
 */
public class ScanNote implements Serializable {
    /**
     * 姓名
     */
    public String name;
    /**
     * 病人ID
     */
    public String patientId;
    /**
     * 出生日期
     */
    public Date birthDate;
    /** 1 male, 0 female. */
    public int sex;

    /**
     * 初始化
     */
    public ScanNote() {
        name = "";
        patientId = "";
        birthDate = new Date();
        sex = 0;
    }
}
