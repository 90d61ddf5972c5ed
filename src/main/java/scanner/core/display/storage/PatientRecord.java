package scanner.core.display.storage;

/**
 * One row of the save_data table, as DbHelper.loadRecords reads it.
 */
public class PatientRecord {
    /** real_id, the row key used to delete the row. */
    public int realId;
    /** id: the patient ID entered in the patient form. */
    public String patientId;
    public String name;
    /** sex: the patient form's index, 1 for male. */
    public int sex;
    public int age;
    /** file_path: the saved .jpg (or video) file. */
    public String filePath;
    /** time: the save moment in epoch milliseconds, as a string. */
    public String time;
    /** image_base64: the thumbnail as Base64 JPEG. */
    public String imageData;
}
