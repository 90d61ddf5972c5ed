/*
 * Encodes a sequence of bitmaps into an H.264 MP4 file on Android. An AsyncTask creates the output
 * file on the UI thread, then runs encodeVideo in the background. That method picks an AVC encoder
 * and a YUV420 layout, and feedInput loops over frames. For each frame, convertFrame calls
 * publishProgress, so onProgressUpdate on the UI thread asks the host for a bitmap and hands it
 * over through a one-slot queue. The background thread waits on that queue, converts the bitmap to
 * YUV, queues it to the codec and drains output into a MediaMuxer. When the task ends,
 * onPostExecute gives the host the file path, or null.
 */
package app.annotation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.mimero.dumanscanner_android.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Holds the host callback shared by each EncodeTask created from this instance; the tasks call
 * back through it for frames and for the final result.
 */
public class VideoEncoder {

    /**
     * A static slot for one shared encoder; nothing in this class assigns it.
     */
    public static VideoEncoder instance;
    /**
     * Must be set before onProgressUpdate runs, because that method calls it without a null check;
     * only onPostExecute guards against null.
     */
    public MainActivity.EmptyCallback host;

    /**
     * Before execute, the caller must set frameCount, width, height, context and patient, and
     * create bitmapQueue. The remaining fields are filled in by onPreExecute and doInBackground.
     */
    public class EncodeTask extends AsyncTask<Void, Integer, Void> {
        /**
         * The number of frames to encode; zero or less skips encoding entirely.
         */
        public int frameCount;
        public File outputFile;
        public Context context;
        public ScanNote patient;

        /**
         * -1 means unset; the caller supplies the real frame size, and the YUV layout assumes even
         * dimensions for its 2x2 chroma sampling.
         */
        public int width = -1;
        public int height = -1;
        public int bitrate = -1;
        public File outputPath = null;

        /**
         * The single-slot handoff between the UI thread (producer) and the encoding thread
         * (consumer); both threads synchronize and wait on this object.
         */
        public BitmapQueue bitmapQueue;
        /**
         * Lookup tables for gray pixels (r == g == b), indexed by the shared channel value and
         * filled lazily on the first convertFrame call.
         */
        public int[] yTable = new int[256];
        public int[] uTable = new int[256];
        public int[] vTable = new int[256];
        public boolean tablesReady = false;
        /** Set once encodeVideo has written the whole video. */
        public boolean encoded = false;

        /**
         * Holds at most one pending bitmap: null means the slot is empty and the producer may push
         * the next frame.
         */
        public class BitmapQueue {
            public Bitmap bitmap = null;

            /**
             * Synchronized on the queue itself, so it can be called while the same lock is already
             * held by the wait loops.
             */
            public synchronized boolean hasBitmap() {
                if (bitmap != null) {
                    return true;
                }
                return false;
            }
        }

        /**
         * Pushes totalFrames raw frames into the codec and then an end-of-stream buffer, draining
         * output after each queue so the codec does not stall for lack of free output buffers. It
         * returns true once the end-of-stream path has run.
         */
        @SuppressLint("InlinedApi")
        public final boolean feedInput(MediaCodec encoder, int colorFormat) {
            ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            boolean isInputDone = false;
            int encodedFrameCount = 0;
            int inputBufIndex;
            int inputBufSize;
            long i_sec;
            // One YUV420 frame needs width*height luma bytes plus half that again for chroma; for
            // 640x480 that is 307200 + 153600 = 460800 bytes. The array is reused for every frame.
            byte[] rgbaData = new byte[width * height * 3 / 2];

            while (!isInputDone) {
                // Waits up to 10 ms for a free input buffer; on a timeout the loop retries without
                // advancing the frame count.
                inputBufIndex = encoder.dequeueInputBuffer(10000);
                if (inputBufIndex >= 0) {
                    // Presentation time in microseconds at 10 frames per second, matching
                    // KEY_FRAME_RATE: frame 3 gives 300000, plus the 132 offset, so t = 300132.
                    i_sec = 1000000L * encodedFrameCount / 10;
                    long t = 132 + i_sec;

                    // After the last frame, an empty buffer flagged END_OF_STREAM is queued, and a
                    // full drain then runs until the codec emits its own end-of-stream output.
                    if (encodedFrameCount >= this.totalFrames) {
                        encoder.queueInputBuffer(inputBufIndex, 0, 0,
                                t, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        drainEncoder(true, info);
                        isInputDone = true;
                    } else {
                        try {
                            convertFrame(encodedFrameCount, colorFormat, rgbaData);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("INFO", "meet a different type of image");
                            // A frame that fails to convert is still sent, as all-zero bytes, so
                            // frame count and timestamps stay in step.
                            Arrays.fill(rgbaData, (byte) 0);
                        }

                        inputBufSize = rgbaData.length;
                        ByteBuffer inputBuf = encoderInputBuffers[inputBufIndex];
                        inputBuf.clear();
                        inputBuf.put(rgbaData);
                        // Queues the whole buffer even when the color format matched neither YUV
                        // branch, in which case convertFrame has not touched the array.
                        encoder.queueInputBuffer(inputBufIndex, 0, inputBufSize, t,
                                0);
                        drainEncoder(false, info);
                    }
                    encodedFrameCount++;
                }
            }
            return true;
        }

        /**
         * Set by encodeVideo before feedInput runs; drainEncoder reads these fields rather than
         * taking parameters.
         */
        public MediaCodec encoder;
        public MediaMuxer muxer;
        public int trackIndex;
        /**
         * Becomes true on the first output-format change; writing samples before then is an error.
         */
        public boolean muxerStarted;
        public int totalFrames;

        /**
         * Pulls encoded buffers from the codec into the muxer. With drainAll false, it returns as
         * soon as no output is ready. With drainAll true, it keeps polling until a buffer carries
         * END_OF_STREAM.
         */
        public final void drainEncoder(boolean drainAll, MediaCodec.BufferInfo info) {
            if (drainAll) {
                try {
                    // Any exception from signalling end of input is swallowed, because feedInput
                    // has already queued an END_OF_STREAM input buffer.
                    encoder.signalEndOfInputStream();
                } catch (Exception e) {

                }
            }

            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            while (true) {
                int outputBufferIndex = encoder.dequeueOutputBuffer(info, 10000);
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!drainAll) {
                        break;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // On older codec APIs the output array can be replaced, so indices must be
                    // resolved against the fresh array.
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can take only one track definition, so a second format change is
                    // treated as fatal.
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = encoder.getOutputFormat();
                    // The track is added from the codec's actual output format, which carries the
                    // stream configuration, and only then is the muxer started.
                    trackIndex = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;
                } else if (outputBufferIndex < 0) {
                    // other negative status codes are ignored
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[outputBufferIndex];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
                    }

                    // Codec-config buffers get their size forced to 0 so they are not written as
                    // samples; that configuration already reached the muxer through the output
                    // format.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }

                    if (info.size != 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // Restricts the buffer to the valid bytes the codec reported before
                        // handing it to the muxer.
                        encodedData.position(info.offset);
                        encodedData.limit(info.offset + info.size);
                        try {
                            // A failed write is logged and skipped; the buffer is still released
                            // below.
                            muxer.writeSampleData(trackIndex, encodedData, info);
                        } catch (Exception mue) {
                            Log.i("INFO", "Too many frames");
                        }
                    }

                    // Every dequeued output buffer is returned to the codec, whether it was
                    // written or not.
                    encoder.releaseOutputBuffer(outputBufferIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }

        /**
         * Returns false if no AVC encoder exists; otherwise it returns feedInput's result. The
         * finally block stops and releases the codec and muxer on every exit path.
         */
        @SuppressLint("InlinedApi")
        public boolean encodeVideo() throws IOException {
            MediaCodecInfo mediaCodecInfo = null;
            try {

                int numCodecs = MediaCodecList.getCodecCount();
                // Takes the first encoder in list order that supports AVC.
                for (int i = 0; i < numCodecs; i++) {
                    MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                    if (codecInfo.isEncoder()) {

                        String[] types = codecInfo.getSupportedTypes();
                        for (int j = 0; j < types.length; j++) {
                            if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                                mediaCodecInfo = codecInfo;
                                break;
                            }
                        }
                    }

                    if (mediaCodecInfo != null)
                        break;

                }

                if (mediaCodecInfo == null) {
                    Log.e("INFO", "Unable to find an appropriate codec for " + MediaFormat.MIMETYPE_VIDEO_AVC);
                    return false;
                }

                Log.d("INFO", "Found Codec: " + mediaCodecInfo.getName());

                // Semi-planar is the default if reading the capabilities throws. Otherwise the
                // first YUV420 planar or semi-planar entry in the codec's list wins.
                int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                try {
                    MediaCodecInfo.CodecCapabilities capabilities;
                    capabilities = mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    boolean found = false;
                    for (int i = 0; i < capabilities.colorFormats.length; i++) {
                        int format = capabilities.colorFormats[i];
                        if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                                || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            colorFormat = format;
                            found = true;
                            break;
                        }
                    }
                    // none of the supported formats is a YUV420 layout we can fill
                    if (!found) {
                        // Zero is configured as the color format and matches neither branch in
                        // convertFrame.
                        colorFormat = 0;
                    }
                } catch (Exception e) {
                }

                Log.d("INFO", "COLOR FORMAT: " + colorFormat);

                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                // doInBackground sets this to width*height*2, e.g. 614400 for 640x480.
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
                // With 10 frames per second, this gives one key frame every 100 frames.
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                encoder = MediaCodec.createByCodecName(mediaCodecInfo.getName());
                encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                String outputPathString = this.outputPath.getAbsolutePath();

                try {
                    muxer = new MediaMuxer(outputPathString, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    throw ioe;
                }
                // feedInput receives the same codec that the encoder field now holds, which
                // drainEncoder uses.
                boolean doesWork = feedInput(encoder, colorFormat);
                return doesWork;
            } finally {

                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                }

                if (muxer != null) {
                    // A muxer never started (no output format came) cannot be stopped.
                    if (muxerStarted)
                        muxer.stop();
                    muxer.release();
                }
            }
        }

        /**
         * Takes the next bitmap from the host and writes it into the caller's buffer as YUV420, in
         * either semi-planar (interleaved UV) or planar (separate U and V planes) layout. The
         * bitmap must be at least width x height, because pixels are read row by row at width
         * stride from its pixel array.
         */
        public final void convertFrame(int mFrameNum, int colorFormat, byte[] argb) {

            // Asks the UI thread for frame mFrameNum; onProgressUpdate answers by filling
            // bitmapQueue, which the wait below blocks on.
            publishProgress(mFrameNum);

            Bitmap bmp = null;
            synchronized (bitmapQueue) {
                try {
                    // Loops rather than waiting once, so a wakeup that finds the slot still empty
                    // waits again.
                    while (!bitmapQueue.hasBitmap()) {
                        Log.d("INFO", "wait for pop.");
                        bitmapQueue.wait();
                    }
                    Log.d("INFO", "popBitmap: " + mFrameNum);
                    bmp = bitmapQueue.bitmap;
                    bitmapQueue.bitmap = null;
                    // Emptying the slot and notifying lets a producer blocked in onProgressUpdate
                    // push the next frame.
                    bitmapQueue.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!tablesReady) {

                for (int i = 0; i < 256; i++) {

                    // For gray input the weights sum to 220, so i=255 gives (56100+128)>>8 = 219,
                    // plus 16, which is 235. The U and V weights below sum to zero, so both stay
                    // at 128.
                    int y = ((66 * i + 129 * i + 25 * i + 128) >> 8) + 16;
                    if (y < 0)
                        y = 0;
                    if (y > 255)
                        y = 255;

                    int u = ((-38 * i + 112 * i - 74 * i + 128) >> 8) + 128;
                    if (u < 0)
                        u = 0;
                    if (u > 255)
                        u = 255;

                    int v = ((112 * i - 94 * i - 18 * i + 128) >> 8) + 128;
                    if (v < 0)
                        v = 0;
                    if (v > 255)
                        v = 255;

                    yTable[i] = y;
                    uTable[i] = u;
                    vTable[i] = v;
                }

                tablesReady = true;
            }

            Log.d("INFO", "Color Format: " + colorFormat);
            Log.d("VVV", "mWidth: " + width + " mHeight: " + height);
            Log.d("VVV", "Bmp: " + bmp.getWidth() + " x " + bmp.getHeight());

            // Pixels are packed ARGB ints; the alpha byte is masked off below.
            int[] argbData = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(argbData, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

            int r, g, b, y, u, v;
            int rgbIdx = 0;
            int yIdx, uIdx, vIdx, uvp;
            boolean isALL;

            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                yIdx = 0;
                // The interleaved U,V pairs start right after the luma plane.
                uvp = width * height;

                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < width; i++) {
                        r = (argbData[rgbIdx] & 0xff0000) >> 16;
                        g = (argbData[rgbIdx] & 0xff00) >> 8;
                        b = (argbData[rgbIdx] & 0xff) >> 0;

                        isALL = (r == g) && (g == b);
                        y = isALL ? yTable[r] : ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                        if (y < 0) y = 0;
                        if (y > 255) y = 255;
                        argb[yIdx++] = (byte) y;

                        // Chroma is sampled from the top-left pixel of each 2x2 block, giving
                        // width*height/4 pairs.
                        if (i % 2 == 0 && j % 2 == 0) {
                            u = isALL ? uTable[r] : ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                            if (u < 0) u = 0;
                            if (u > 255) u = 255;
                            v = isALL ? vTable[r] : ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                            if (v < 0) v = 0;
                            if (v > 255) v = 255;

                            argb[uvp++] = (byte) u;
                            argb[uvp++] = (byte) v;
                        }

                        rgbIdx++;
                    }
                }
            } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                yIdx = 0;
                // The U plane starts after luma, and the V plane starts a quarter-frame later; for
                // 640x480 these offsets are 307200 and 384000.
                uIdx = width * height;
                vIdx = uIdx + ((width * height) / 4);

                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < width; i++) {
                        r = (argbData[rgbIdx] & 0x00ff0000) >> 16;
                        g = (argbData[rgbIdx] & 0x0000ff00) >> 8;
                        b = (argbData[rgbIdx] & 0x000000ff) >> 0;

                        isALL = (r == g) && (g == b);
                        y = isALL ? yTable[r] : ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                        if (y < 0) y = 0;
                        if (y > 255) y = 255;

                        argb[yIdx++] = (byte) y;

                        // U is taken on even rows, and V on the even columns of odd rows, so each
                        // plane receives width/2 values per row pair.
                        if (i % 2 == 0 && j % 2 == 0) {
                            u = isALL ? uTable[r] : ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                            if (u < 0) u = 0;
                            if (u > 255) u = 255;

                            argb[uIdx++] = (byte) u;
                        } else if (i % 2 == 0) {
                            v = isALL ? vTable[r] : ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                            if (v < 0) v = 0;
                            if (v > 255) v = 255;

                            argb[vIdx++] = (byte) v;
                        }

                        rgbIdx++;
                    }
                }

            }
        }

        /**
         * Resets size, bitrate, path and the lookup tables to their unset state; the caller sets
         * the real values after construction.
         */
        public EncodeTask() {
            width = -1;
            height = -1;
            bitrate = -1;
            outputPath = null;

            yTable = new int[256];
            uTable = new int[256];
            vTable = new int[256];
            tablesReady = false;
        }

        /**
         * Runs on the worker thread. It copies the caller's settings into the fields encodeVideo
         * reads, and records success in encoded. Exceptions are logged, leaving encoded false.
         */
        @Override
        public Void doInBackground(Void... params) {
            // With no frames nothing is encoded, and onPostExecute reports no file, as it does when
            // encoding fails.
            if (frameCount > 0) {
                totalFrames = frameCount;
                outputPath = outputFile;
                // The bitrate is two bits per pixel per second, e.g. 320x240 gives 153600.
                bitrate = width * height * 2;
                try {
                    encoded = encodeVideo();

                } catch (Exception e) {

                    e.printStackTrace();
                    Log.d("INFO", "Ecode end.");
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread before doInBackground and picks outputFile. The path is app
         * pictures dir / yyyy-MM-dd / patientId_name / [name_]HHmmss.mp4, and both names use the
         * same instant.
         */
        @Override
        public void onPreExecute() {

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date now = new Date();

            //fetch folder path
            String dateFolderName = format.format(now);
            File dateFolder = new File(
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    dateFolderName);
            if (!dateFolder.exists())
                dateFolder.mkdirs();

            // Needs patient set, with a non-null name; the name is dereferenced again below.
            String userFolderName = patient.patientId + "_" + patient.name;
            File userFolder = new File(dateFolder, userFolderName);
            if (!userFolder.exists())
                userFolder.mkdirs();

            //generate file name
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
            String fileName = timeFormat.format(now) + ".mp4";
            // An empty name leaves just the time, e.g. 142530.mp4.
            if (!patient.name.isEmpty()) {
                fileName = patient.name + "_" + fileName;
            }

            //generate the file
            outputFile = new File(userFolder, fileName);
            // If creation fails, this is only logged; the muxer later opens the same path itself.
            try {
                outputFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("INFO", "file Generate Failed.");
            }
            Log.d("INFO", "file Generate Yet.");

        }

        /**
         * Runs on the UI thread after doInBackground; the host receives the path only when encoded
         * was set.
         */
        @Override
        public void onPostExecute(Void result) {
            if (host != null) {
                //database part
                // A failed encode hands the host no file (null).
                String outputLocation = encoded ? outputFile.getPath() : null;
                host.onFinish(outputLocation);
            }
        }

        /**
         * Runs on the UI thread for each publishProgress call from convertFrame, supplying the
         * bitmap for frame values[0].
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            // frame rendered by the host at the encoding size
            Bitmap bmp = host.onProgress(values[0], width, height);
            synchronized (bitmapQueue) {
                try {
                    // Blocks while the previous frame has not been taken yet, so at most one
                    // bitmap is pending.
                    while (bitmapQueue.hasBitmap()) {
                        Log.d("INFO", "wait for push.");
                        bitmapQueue.wait();
                    }
                    Log.d("INFO", "push " + values[0]);
                    // Filling the slot and notifying wakes the encoding thread waiting in
                    // convertFrame.
                    bitmapQueue.bitmap = bmp;
                    bitmapQueue.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d("INFO", " " + values[0]);
        }
    }

}
