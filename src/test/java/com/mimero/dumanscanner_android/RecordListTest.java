package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.mimero.dumanscanner_android.swipe_list_view.SwipeLayout;

import scanner.core.display.storage.DbHelper;

/** Browse records, view one, export one, delete one, clear all, export all. */
@RunWith(RobolectricTestRunner.class)
public class RecordListTest extends ScannerTestSupport {

    /**
     * A row written straight into save_data with a different login_type than the admin session
     * must not appear, so the list holds only the row the admin saved.
     */
    @Test
    public void listShowsTheSignedInRolesRowsWithThumbnails() throws Exception {
        MainActivity main = startFrozen();
        ContentValues operatorRow = new ContentValues();
        operatorRow.put("id", "OP-1");
        operatorRow.put("name", "Operator's patient");
        operatorRow.put("time", "0");
        operatorRow.put("login_type", 102);
        // Inserted directly into the table, bypassing the app's save path, so the list's own
        // filtering is what keeps this row out.
        DbHelper.getInstance(null).openHelper.getWritableDatabase().insert("save_data", null, operatorRow);
        // The birth date is 1 January, so this year's birthday has already passed and the age
        // shown is exactly current year minus birth year, here 34.
        enterPatient(main, "Li Lei", "P-0042", Calendar.getInstance().get(Calendar.YEAR) - 34);
        save(main);

        ListView list = openList(main);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("P-0042", ((TextView) row.findViewById(R.id.db_item_id)).getText().toString());
        assertEquals("Li Lei", ((TextView) row.findViewById(R.id.db_item_name)).getText().toString());
        assertEquals("34", ((TextView) row.findViewById(R.id.db_item_age)).getText().toString());
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.db_item_image)).getDrawable()).getBitmap();
        // Thumbnails are scaled to a fifth of the image area's width, e.g. a 1000-pixel area gives
        // a 200-pixel-wide thumbnail.
        assertEquals(main.imageArea.getWidth() / 5, thumbnail.getWidth());
    }

    /** A video row plays only the video; an image row after it shows only the saved image, pixel for pixel. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewShowsOnlyTheChosenRecord() throws Exception {
        MainActivity main = startFrozen();
        save(main);
        // Rounds to the nearest multiple of 16, e.g. 700 → 708 / 16 = 44 → 704, and 1000 → 1008 /
        // 16 = 63 → 1008.
        int width = (main.imageArea.getWidth() + 8) / 16 * 16;
        int height = (main.imageArea.getHeight() + 8) / 16 * 16;
        // The size given is one 4:2:0 frame, a full luma plane plus two quarter-size chroma
        // planes, e.g. 704 × 1008 × 3 / 2 = 1,064,448 bytes.
        CineTest.installAvcEncoder(width * height * 3 / 2);
        click(main.getWindow().getDecorView(), R.id.btn_save_video);
        waitFor("the video saved", () -> !main.savingVideo);
        ListView list = openList(main);
        // The two rows' order is not fixed, so the video row is found by its .mp4 path and the
        // other row is the still image.
        int video = main.records.get(0).filePath.endsWith(".mp4") ? 0 : 1;

        menu(list, video, R.id.tv_view);
        assertEquals(View.VISIBLE, main.videoView.getVisibility());
        assertTrue(main.videoView.isPlaying());
        assertEquals(View.INVISIBLE, main.copyView.getVisibility());

        menu(list, 1 - video, R.id.tv_view);
        assertEquals(View.INVISIBLE, main.videoView.getVisibility());
        assertFalse(main.videoView.isPlaying());
        assertEquals(View.VISIBLE, main.copyView.getVisibility());
        Bitmap shown = ((BitmapDrawable) main.copyView.getDrawable()).getBitmap();
        // The bitmap shown must match the saved JPEG decoded from disk, not the live or frozen
        // frame.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(main.records.get(1 - video).filePath)));

        // Going back to the video checks that switching also hides the still-image view again.
        menu(list, video, R.id.tv_view);
        assertEquals(View.VISIBLE, main.videoView.getVisibility());
        assertEquals(View.INVISIBLE, main.copyView.getVisibility());
    }

    @Test
    public void exportCopiesTheRecordsFiles() throws Exception {
        MainActivity main = startFrozen();
        save(main);
        menu(openList(main), 0, R.id.tv_export);

        assertExported(main.records.get(0).filePath);
    }

    @Test
    public void deleteRemovesTheRowAfterConfirming() throws Exception {
        MainActivity main = startFrozen();
        save(main);
        save(main);
        ListView list = openList(main);
        // Captured before deleting row 0, so the assertion below can prove that the other record
        // survived.
        int kept = main.records.get(1).realId;
        menu(list, 0, R.id.tv_delete);
        // Delete only takes effect after the confirmation dialog's button is pressed; the idle
        // afterwards runs the refresh it posts.
        ShadowDialog.getLatestDialog().findViewById(R.id.db_delete_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getChildCount());
        assertEquals(kept, main.records.get(0).realId);
    }

    @Test
    public void clearEmptiesTheTable() throws Exception {
        MainActivity main = startFrozen();
        save(main);
        ListView list = openList(main);
        click(main.dbListView, R.id.btn_db_clear);
        ShadowDialog.getLatestDialog().findViewById(R.id.db_delete_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getChildCount());
        // The database is checked too, not only the view, so a list that merely hides rows would
        // fail.
        assertEquals(0, DbHelper.getInstance(null).loadRecords().size());
    }

    @Test
    public void exportAllCopiesEveryRecord() throws Exception {
        MainActivity main = startFrozen();
        save(main);
        String first = main.records.get(0).filePath;
        // Files are named by the second of saving.
        waitFor("the next second", () -> !new File(first).getName().equals(
                new SimpleDateFormat("HHmmss").format(new Date()) + ".jpg"));
        // The second save falls in a later second than the first, so its file name differs and
        // both records keep their own files.
        save(main);
        openList(main);
        click(main.dbListView, R.id.btn_db_export);

        assertEquals(2, main.records.size());
        assertExported(main.records.get(0).filePath);
        assertExported(main.records.get(1).filePath);
    }

    private static void save(MainActivity main) {
        // Saves the frozen frame as a still image with a database row.
        click(main.getWindow().getDecorView(), R.id.btn_save_db);
    }

    private static ListView openList(MainActivity main) {
        click(main.getWindow().getDecorView(), R.id.btn_db_table);
        ListView list = main.dbListView.findViewById(R.id.db_list_view);
        // Waits until every adapter item has a laid-out child, so getChildAt(position) works for
        // every row; this holds only for lists short enough to fit on screen.
        waitFor("the list laid out", () -> list.getChildCount() == list.getCount());
        return list;
    }

    /** Swipes the row at position open with the finger, as a user does, and taps the menu item. */
    private static void menu(ListView list, int position, int item) {
        SwipeLayout row = (SwipeLayout) list.getChildAt(position);
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        // Starts 10 pixels in from the row's right edge, on the row itself rather than on the
        // hidden menu.
        float x = row.getWidth() - 10;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten steps, each a tenth of the menu width, drag the finger left by exactly the menu
            // width, e.g. a 300-pixel menu moves 30 pixels per step.
            x -= row.menuLayout.getWidth() / 10f;
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifted 10 ms after the last move, which is at t + 100.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        // The item is tapped only once the swipe has left the row open, so a failed swipe is
        // reported here and not as a missed click.
        assertTrue(row.isOpen());
        row.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The record's .jpg and .dcm are under the export folder, below the same day and patient folders. */
    private static void assertExported(String jpg) throws Exception {
        for (String path : new String[]{jpg, jpg.replace(".jpg", ".dcm")}) {
            // Keeps the part of the path after the Pictures directory, i.e. the day folder, the
            // patient folder and the file name.
            String below = path.substring(path.indexOf(Environment.DIRECTORY_PICTURES) + Environment.DIRECTORY_PICTURES.length());
            File copy = new File(MyApplication.appStoragePath, below);
            // Both files must be byte-for-byte identical, with the source path as the failure
            // message.
            assertArrayEquals(path, Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(copy.toPath()));
        }
    }
}
