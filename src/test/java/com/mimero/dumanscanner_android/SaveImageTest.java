/*
 * Saves a still image from a frozen app and checks the success toast, the database row, the JPEG
 * and the DICOM file written next to it. Dicom is a small reader that walks the file element by
 * element and asserts the structural rules of the Part 10 layout as it goes. Each test sets the
 * default locale, which decides the DICOM character set. The locale found when the test object is
 * built is put back after every test.
 */
package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import scanner.core.display.storage.PatientRecord;

/** Save still image (JPEG, DICOM, database row), and the DICOM file's structure, read back in plain Java. */
@RunWith(RobolectricTestRunner.class)
public class SaveImageTest extends ScannerTestSupport {

    /**
     * Captured before any test changes it, so restoreLocale can put it back after each one.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void savesJpegDicomAndRow() throws Exception {
        // Under the US locale the specific character set is expected to be ISO_IR 192, and under
        // CHINA (the other test) it is GB18030.
        Locale.setDefault(Locale.US);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        MainActivity main = startFrozen();
        enterPatient(main, "Li Lei", "P-0042", year - 34);
        // Uses the deprecated constructor (year counted from 1900, month from 0), and the DICOM
        // date and time elements below must carry this timestamp.
        main.currentRecord.picture.timestamp = new Date(126, 0, 2, 9, 5, 7); // a frame taken at 09:05:07
        click(main.getWindow().getDecorView(), R.id.btn_save_db);

        assertEquals(main.getString(R.string.success_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.records.size());
        PatientRecord row = main.records.get(0);
        assertEquals("P-0042", row.patientId);
        assertEquals("Li Lei", row.name);
        // enterPatient picks patient_radiom, which is stored as sex 1 in the row and written as
        // "M" in the DICOM.
        assertEquals(1, row.sex);
        assertEquals(34, row.age);
        // The files sit in a folder named patient id, an underscore, then the patient's name.
        assertTrue(row.filePath.endsWith("P-0042_Li Lei/" + new File(row.filePath).getName()));
        Bitmap jpg = BitmapFactory.decodeFile(row.filePath);
        // The saved JPEG is full width, unlike the list thumbnail, which is a fifth of it.
        assertEquals(main.imageArea.getWidth(), jpg.getWidth());

        Dicom dcm = Dicom.read(new File(row.filePath.replace(".jpg", ".dcm")));
        assertEquals("Li Lei", dcm.text(0x00100010));
        assertEquals("P-0042", dcm.text(0x00100020));
        assertEquals("M", dcm.text(0x00100040));
        // Age is three zero-padded digits followed by Y, so 34 becomes "034Y".
        assertEquals("034Y", dcm.text(0x00101010));
        assertEquals("ISO_IR 192", dcm.text(0x00080005));
        assertEquals("20260102", dcm.text(0x00080021));
        assertEquals("090507", dcm.text(0x00080031));
    }

    /** Part 10 layout: preamble, DICM, group 0002 with a true group length, JPEG baseline in fragments; GB18030 for zh. */
    @Test
    public void dicomFileIsPart10WithEncapsulatedJpeg() throws Exception {
        Locale.setDefault(Locale.CHINA);
        MainActivity main = startFrozen();
        enterPatient(main, "李雷", "P-0043", 1990);
        click(main.getWindow().getDecorView(), R.id.btn_save_db);
        Dicom dcm = Dicom.read(new File(main.records.get(0).filePath.replace(".jpg", ".dcm")));

        assertEquals("1.2.840.10008.1.2.4.50", dcm.text(0x00020010));
        assertEquals("1.2.840.10008.5.1.4.1.1.7", dcm.text(0x00020002));
        // The instance UID in the file meta group must repeat the one in the data set.
        assertEquals(dcm.text(0x00080018), dcm.text(0x00020003));
        assertEquals("GB18030", dcm.text(0x00080005));
        assertEquals("李雷", dcm.text(0x00100010));
        // Basic offset table item (empty), then the JPEG, whose frame size is the one the data set states.
        assertEquals(2, dcm.fragments.size());
        assertEquals(0, dcm.fragments.get(0).length);
        byte[] jpeg = dcm.fragments.get(1);
        // Every JPEG stream starts with the SOI marker FF D8.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(image);
        // The rows and columns stated in the data set must match the embedded JPEG's height and
        // width.
        assertEquals(image.getHeight(), dcm.uint16(0x00280010));
        assertEquals(image.getWidth(), dcm.uint16(0x00280011));
    }

    /** A DICOM Part 10 file in explicit VR little endian, read element by element; each rule broken fails here. */
    static final class Dicom {
        /**
         * Keyed by group in the high 16 bits and element in the low 16 bits, holding raw value
         * bytes including their padding.
         */
        final Map<Integer, byte[]> values = new HashMap<>();
        /**
         * Encapsulated pixel-data items in file order; the first is the basic offset table.
         */
        final List<byte[]> fragments = new ArrayList<>();

        static Dicom read(File file) throws Exception {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // A Part 10 file starts with 128 preamble bytes, all of which this reader requires to
            // be zero.
            for (int i = 0; i < 128; i++) {
                assertEquals("preamble byte " + i, 0, in.get());
            }
            assertEquals("DICM", new String(bytes(in, 4), StandardCharsets.US_ASCII));
            Dicom dicom = new Dicom();
            int metaEnd = -1;
            long lastTag = -1;
            while (in.hasRemaining()) {
                int start = in.position();
                // Built in a long so the group's top bit stays unsigned, e.g. group 0x7FE0 and
                // element 0x0010 give 0x7FE00010.
                long tag = ((in.getShort() & 0xFFFFL) << 16) | (in.getShort() & 0xFFFFL);
                // Strictly ascending, so a repeated tag fails as well.
                assertTrue("tags ascend", tag > lastTag);
                lastTag = tag;
                // A group 0002 element must start before metaEnd, and any other element only once
                // metaEnd is known and reached. Because metaEnd stays negative until the group
                // length is read, a file whose first element is not in group 0002 fails here.
                assertEquals("group 0002 ends where its group length says", tag >>> 16 == 2, metaEnd < 0 || start < metaEnd);
                String vr = new String(bytes(in, 2), StandardCharsets.US_ASCII);
                int length;
                // These VRs carry two reserved zero bytes and a 4-byte length; all others have a
                // 2-byte length.
                if (Arrays.asList("OB", "OW", "SQ", "UN", "UT").contains(vr)) {
                    assertEquals(0, in.getShort());
                    length = in.getInt();
                } else {
                    length = in.getShort() & 0xFFFF;
                }
                if (tag == 0x7FE00010L) {
                    assertEquals("OB", vr);
                    // An undefined length is 0xFFFFFFFF, which getInt returns as -1.
                    assertEquals("undefined length", -1, length);
                    dicom.readFragments(in);
                    assertTrue("pixel data is last", !in.hasRemaining());
                    return dicom;
                }
                // Every value length must be even, which is why text values arrive padded.
                assertEquals("even length", 0, length & 1);
                dicom.values.put((int) tag, bytes(in, length));
                if (tag == 0x00020000L) {
                    assertEquals("UL", vr);
                    // Ends the meta group after the group length element by its UL value, re-read
                    // from the 4 bytes just consumed, e.g. value 190 with the position at 144 (128
                    // + 4 + 12) gives 334.
                    metaEnd = in.position() + in.getInt(in.position() - 4);
                }
            }
            // Reaching the end without pixel data fails the test instead of returning a partial
            // result.
            throw new AssertionError("no pixel data");
        }

        /**
         * Reads items (FFFE,E000) until the sequence delimiter (FFFE,E0DD), which must have length
         * zero; any other tag fails.
         */
        private void readFragments(ByteBuffer in) {
            while (true) {
                int group = in.getShort() & 0xFFFF;
                int element = in.getShort() & 0xFFFF;
                int length = in.getInt();
                assertEquals(0xFFFE, group);
                if (element == 0xE0DD) {
                    assertEquals(0, length);
                    return;
                }
                assertEquals(0xE000, element);
                fragments.add(bytes(in, length));
            }
        }

        private static byte[] bytes(ByteBuffer in, int length) {
            byte[] bytes = new byte[length];
            in.get(bytes);
            return bytes;
        }

        String text(int tag) {
            String set = new String(values.get(0x00080005), StandardCharsets.US_ASCII).trim();
            // Only GB18030 is decoded as itself; every other set name falls back to UTF-8.
            Charset charset = "GB18030".equals(set) ? Charset.forName("GB18030") : StandardCharsets.UTF_8;
            // Removes NUL and space padding that was added to reach an even length.
            return new String(values.get(tag), charset).replace("\0", "").trim();
        }

        int uint16(int tag) {
            // Reads the first two bytes as an unsigned little-endian value, e.g. 00 04 gives 1024.
            return ByteBuffer.wrap(values.get(tag)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        }
    }
}
