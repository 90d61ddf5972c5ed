package scanner.core.display;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes one JPEG image as a DICOM Part 10 file: 128-byte preamble, "DICM", the file meta
 * information (group 0002, explicit VR little endian, with the transfer syntax set in attributes),
 * then the data set of attributes in explicit VR little endian with the image pixel attributes
 * read from the JPEG, and the JPEG itself as encapsulated pixel data.
 */
public class DicomWriter {
    /** Identifies the writer of the file in its meta information. */
    private static final String IMPLEMENTATION_CLASS_UID = "2.25.247959783869359625144141458623605647037";

    /** The data set to write; group 0002 values in it (the transfer syntax) go to the meta information. */
    public Attributes attributes;

    public void write(InputStream in, File file) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int length;
        while ((length = in.read(chunk)) >= 0) {
            buffer.write(chunk, 0, length);
        }
        byte[] jpeg = buffer.toByteArray();
        putImagePixelAttributes(jpeg);

        Charset charset = charset(attributes.getString(Tag.SpecificCharacterSet));
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        writeElement(meta, Tag.FileMetaInformationVersion, VR.OB, new byte[]{0, 1});
        writeString(meta, Tag.MediaStorageSOPClassUID, VR.UI, attributes.getString(Tag.SOPClassUID), charset);
        writeString(meta, Tag.MediaStorageSOPInstanceUID, VR.UI, attributes.getString(Tag.SOPInstanceUID), charset);
        writeString(meta, Tag.TransferSyntaxUID, VR.UI, attributes.getString(Tag.TransferSyntaxUID), charset);
        writeString(meta, Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID, charset);

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(new byte[128]);
            out.write("DICM".getBytes(StandardCharsets.US_ASCII));
            writeElement(out, Tag.FileMetaInformationGroupLength, VR.UL, int32(meta.size()));
            meta.writeTo(out);

            for (int tag : attributes.tags()) {
                // Group 0002 belongs to the meta information only.
                if ((tag >>> 16) == 0x0002) {
                    continue;
                }
                VR vr = attributes.getVR(tag);
                Object value = attributes.getValue(tag);
                if (value instanceof int[]) {
                    writeElement(out, tag, vr, ints((int[]) value, vr));
                } else {
                    writeString(out, tag, vr, (String) value, charset);
                }
            }

            // Encapsulated pixel data: undefined length, an empty basic offset table item, the
            // JPEG in one fragment, then the sequence delimiter.
            writeTag(out, Tag.PixelData);
            writeVR(out, VR.OB);
            out.write(0);
            out.write(0);
            writeInt32(out, 0xFFFFFFFF);
            writeTag(out, Tag.Item);
            writeInt32(out, 0);
            writeTag(out, Tag.Item);
            writeInt32(out, jpeg.length + (jpeg.length & 1));
            out.write(jpeg);
            if ((jpeg.length & 1) != 0) {
                out.write(0);
            }
            writeTag(out, Tag.SequenceDelimitationItem);
            writeInt32(out, 0);
        }
    }

    /**
     * Reads the frame header (SOF marker) of the JPEG and sets rows, columns, samples, bit depth
     * and photometric interpretation to match it.
     */
    private void putImagePixelAttributes(byte[] jpeg) throws IOException {
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new IOException("Not a JPEG stream");
        }
        int i = 2;
        while (i + 4 <= jpeg.length) {
            if ((jpeg[i] & 0xFF) != 0xFF) {
                throw new IOException("Bad JPEG marker at " + i);
            }
            int marker = jpeg[i + 1] & 0xFF;
            if (marker == 0xFF) {
                i++;
                continue;
            }
            int segmentLength = ((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF);
            boolean frameHeader = marker >= 0xC0 && marker <= 0xCF
                    && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (frameHeader && i + 12 <= jpeg.length) {
                int precision = jpeg[i + 4] & 0xFF;
                int rows = ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF);
                int columns = ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF);
                int components = jpeg[i + 9] & 0xFF;
                // Sampling factors of the first (luma) component: above 1 means the chroma is
                // subsampled.
                int sampling = jpeg[i + 11] & 0xFF;
                attributes.setInt(Tag.SamplesPerPixel, VR.US, components);
                if (components == 1) {
                    attributes.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
                } else {
                    attributes.setString(Tag.PhotometricInterpretation, VR.CS,
                            sampling != 0x11 ? "YBR_FULL_422" : "YBR_FULL");
                    attributes.setInt(Tag.PlanarConfiguration, VR.US, 0);
                }
                attributes.setInt(Tag.Rows, VR.US, rows);
                attributes.setInt(Tag.Columns, VR.US, columns);
                attributes.setInt(Tag.BitsAllocated, VR.US, precision > 8 ? 16 : 8);
                attributes.setInt(Tag.BitsStored, VR.US, precision);
                attributes.setInt(Tag.HighBit, VR.US, precision - 1);
                attributes.setInt(Tag.PixelRepresentation, VR.US, 0);
                return;
            }
            i += 2 + segmentLength;
        }
        throw new IOException("No frame header in JPEG stream");
    }

    /** The Java charset for a DICOM Specific Character Set term; none means the default ASCII. */
    private static Charset charset(String term) {
        if (term == null) {
            return StandardCharsets.US_ASCII;
        }
        if ("ISO_IR 192".equals(term)) {
            return StandardCharsets.UTF_8;
        }
        return Charset.forName(term);
    }

    private static void writeString(OutputStream out, int tag, VR vr, String value, Charset charset)
            throws IOException {
        byte[] bytes = value.getBytes(charset);
        if ((bytes.length & 1) != 0) {
            byte[] padded = new byte[bytes.length + 1];
            System.arraycopy(bytes, 0, padded, 0, bytes.length);
            padded[bytes.length] = (byte) vr.paddingByte();
            bytes = padded;
        }
        writeElement(out, tag, vr, bytes);
    }

    /** Explicit VR little endian element: tag, VR, length (2 or 4 bytes), value. */
    private static void writeElement(OutputStream out, int tag, VR vr, byte[] value) throws IOException {
        writeTag(out, tag);
        writeVR(out, vr);
        if (vr.headerLength() == 12) {
            out.write(0);
            out.write(0);
            writeInt32(out, value.length);
        } else {
            out.write(value.length & 0xFF);
            out.write((value.length >> 8) & 0xFF);
        }
        out.write(value);
    }

    /** Binary values: 2 bytes each for US, 4 for UL, little endian. */
    private static byte[] ints(int[] values, VR vr) {
        int size = vr == VR.US ? 2 : 4;
        byte[] bytes = new byte[values.length * size];
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < size; b++) {
                bytes[i * size + b] = (byte) (values[i] >> (8 * b));
            }
        }
        return bytes;
    }

    private static byte[] int32(int value) {
        return ints(new int[]{value}, VR.UL);
    }

    private static void writeTag(OutputStream out, int tag) throws IOException {
        out.write((tag >> 16) & 0xFF);
        out.write((tag >> 24) & 0xFF);
        out.write(tag & 0xFF);
        out.write((tag >> 8) & 0xFF);
    }

    /** The two letters of the VR, first letter first. */
    private static void writeVR(OutputStream out, VR vr) throws IOException {
        out.write((vr.code() >> 8) & 0xFF);
        out.write(vr.code() & 0xFF);
    }

    private static void writeInt32(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }
}
