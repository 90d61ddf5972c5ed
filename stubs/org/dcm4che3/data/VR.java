// Stand-in for org.dcm4che3.data.VR of dcm4che (org.dcm4che:dcm4che-core), which no registry here
// serves. Only the value representations and members this project calls, with the real codes.
package org.dcm4che3.data;

public enum VR {
    AS(0x4153, 8, ' '),
    CS(0x4353, 8, ' '),
    DA(0x4441, 8, ' '),
    DS(0x4453, 8, ' '),
    LO(0x4c4f, 8, ' '),
    OB(0x4f42, 12, 0),
    PN(0x504e, 8, ' '),
    TM(0x544d, 8, ' '),
    UI(0x5549, 8, 0),
    UL(0x554c, 8, 0),
    US(0x5553, 8, 0);

    private final int code;
    private final int headerLength;
    private final int paddingByte;

    VR(int code, int headerLength, int paddingByte) {
        this.code = code;
        this.headerLength = headerLength;
        this.paddingByte = paddingByte;
    }

    /** The two ASCII letters of the VR, first letter in the high byte. */
    public int code() {
        return code;
    }

    /** Length of an element header in explicit VR: 8, or 12 for VRs with a 4-byte length. */
    public int headerLength() {
        return headerLength;
    }

    /** The byte that pads a value to even length. */
    public int paddingByte() {
        return paddingByte;
    }
}
