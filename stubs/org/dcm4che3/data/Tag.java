// Stand-in for org.dcm4che3.data.Tag of dcm4che (org.dcm4che:dcm4che-core), which no registry here
// serves. Only the tags this project uses, with their real numbers (group << 16 | element).
package org.dcm4che3.data;

/**
 * Integer DICOM tag constants; PatientName 0x00100010, for example, splits into group 0x0010 in
 * the high 16 bits and element 0x0010 in the low 16, and Item 0xFFFEE000 into group 0xFFFE and
 * element 0xE000.
 */
public class Tag {
    public static final int FileMetaInformationGroupLength = 0x00020000;
    public static final int FileMetaInformationVersion = 0x00020001;
    public static final int MediaStorageSOPClassUID = 0x00020002;
    public static final int MediaStorageSOPInstanceUID = 0x00020003;
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int ImplementationClassUID = 0x00020012;
    public static final int SpecificCharacterSet = 0x00080005;
    public static final int SOPClassUID = 0x00080016;
    public static final int SOPInstanceUID = 0x00080018;
    public static final int SeriesDate = 0x00080021;
    public static final int SeriesTime = 0x00080031;
    public static final int PatientName = 0x00100010;
    public static final int PatientID = 0x00100020;
    public static final int PatientSex = 0x00100040;
    public static final int PatientAge = 0x00101010;
    public static final int ImagerPixelSpacing = 0x00181164;
    public static final int StudyInstanceUID = 0x0020000D;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int SamplesPerPixel = 0x00280002;
    public static final int PhotometricInterpretation = 0x00280004;
    public static final int PlanarConfiguration = 0x00280006;
    public static final int Rows = 0x00280010;
    public static final int Columns = 0x00280011;
    public static final int PixelSpacing = 0x00280030;
    public static final int BitsAllocated = 0x00280100;
    public static final int BitsStored = 0x00280101;
    public static final int HighBit = 0x00280102;
    public static final int PixelRepresentation = 0x00280103;
    public static final int PixelData = 0x7FE00010;
    public static final int Item = 0xFFFEE000;
    public static final int SequenceDelimitationItem = 0xFFFEE0DD;
}
