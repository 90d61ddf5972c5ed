package app.annotation.adapter;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import app.annotation.ImageUtils;
import app.annotation.PatientListAdapter;

import com.mimero.dumanscanner_android.MainActivity;
import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.swipe_list_view.SwipeLayout;

import java.io.File;

import scanner.core.display.storage.PatientRecord;

/**
 * The swipe menu of one record row: view, export or delete the record at position.
 */
public class MenuClickHandler implements SwipeLayout.OnMenuClickListener {
    private final PatientListAdapter adapter;
    private final int position;

    public MenuClickHandler(PatientListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onMenuClick(SwipeLayout row, View item) {
        row.close();
        MainActivity activity = adapter.activity;
        switch (item.getId()) {
            case R.id.tv_view:
                view(adapter, position);
                break;
            case R.id.tv_export: {
                // The same copy as the table's export button, for this record only.
                String origin = activity.records.get(position).filePath;
                File des = new File(MyApplication.appStoragePath);
                if (!des.exists()) des.mkdirs();
                int idx = origin.indexOf(Environment.DIRECTORY_PICTURES);
                String newName = origin.substring(Environment.DIRECTORY_PICTURES.length() + idx);
                ImageUtils.copyFile(new File(origin), new File(des, newName));
                // Only JPEG entries have a DICOM file beside them to copy.
                if (origin.endsWith("jpg")) {
                    String dcmOrigin = origin.substring(0, origin.lastIndexOf(".jpg")) + ".dcm";
                    idx = dcmOrigin.indexOf(Environment.DIRECTORY_PICTURES);
                    newName = dcmOrigin.substring(Environment.DIRECTORY_PICTURES.length() + idx);
                    ImageUtils.copyFile(new File(dcmOrigin), new File(des, newName));
                }
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.success_complete),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.tv_delete:
                MainActivity.showDeleteDialogStatic(activity, position, 0);
                break;
        }
    }

    /**
     * Shows the saved file of the record at position over the image area: a video plays in the
     * activity's VideoView, a picture is shown in its copy view; the other of the two is hidden
     * (a playing video stopped). Both are hidden again by the next refreshButtons.
     */
    static void view(PatientListAdapter adapter, int position) {
        MainActivity activity = adapter.activity;
        PatientRecord record = activity.records.get(position);
        if (record.filePath.endsWith(".mp4")) {
            activity.copyView.setVisibility(View.INVISIBLE);
            activity.videoView.setVideoPath(record.filePath);
            activity.videoView.setVisibility(View.VISIBLE);
            activity.videoView.start();
        } else {
            activity.videoView.stopPlayback();
            activity.videoView.setVisibility(View.INVISIBLE);
            activity.copyView.setImageBitmap(BitmapFactory.decodeFile(record.filePath));
            activity.copyView.setVisibility(View.VISIBLE);
        }
    }
}
