package app.frame.process;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import scanner.core.probe.CurveCache;

/**
 * B/M frame: the B image with the M line history. Both codecs turn their type 1 frames into
 * these through convert; USBMImageView draws the B image and USMotionView times the M strip.
 */
public class FrameFactory extends EmptyFrame {

    // M strip width: LiveView draws 100 lines of 512 samples
    private static final int LINE_COUNT = 100;
    private static final int LINE_SAMPLES = 512;

    public Timeline timeline = new Timeline();

    @Override
    public boolean isBmFrame() {
        return true;
    }

    /**
     * Makes the B/M frame from a B frame. markerIndex is the M line index (a Number); without one the
     * middle line is used. That line of the image, stretched to 512 samples, is appended to the
     * shared line history (CurveCache.shared, cleared when scanning restarts), of which the newest
     * 100 go into the frame. Returns null, dropping the frame, when it has no image.
     */
    public static FrameInfo convert(FrameInfo frame, Object markerIndex) {
        ImageState state = frame.imageState;
        byte[] image = frame.imageData;
        if (state == null || image == null) {
            return null;
        }
        int lineCount = state.dimensions.width;
        int samples = state.dimensions.height;
        if (lineCount <= 0 || samples <= 0 || image.length < lineCount * samples) {
            return null;
        }

        int index = markerIndex instanceof Number ? ((Number) markerIndex).intValue() : lineCount / 2;
        if (index < 0) {
            index = 0;
        } else if (index > lineCount - 1) {
            index = lineCount - 1;
        }

        ImageData out = new ImageData();
        out.timestamp = frame.timestamp;
        out.imageState = state;
        out.gain = frame.gain;
        out.depthIndex = frame.depthIndex;
        out.imageData = image;
        out.blackBody = frame.blackBody;
        out.ispParams = frame.ispParams;
        if (frame instanceof EmptyFrame) {
            EmptyFrame b = (EmptyFrame) frame;
            out.mipiCount = b.mipiCount;
            out.redBoxPosition = b.redBoxPosition;
            out.yellowLinePosition = b.yellowLinePosition;
            out.previewCount = b.previewCount;
            out.enhance = b.enhance;
            out.dynamicRange = b.dynamicRange;
            out.highFreq = b.highFreq;
        }
        out.header.source = String.valueOf(state.serialNumber);
        out.header.imageSize.height = samples;

        FrameState.Line line = new FrameState.Line();
        line.samples = new byte[LINE_SAMPLES];
        for (int y = 0; y < LINE_SAMPLES; y++) {
            line.samples[y] = image[index * samples + y * samples / LINE_SAMPLES];
        }
        line.date = out.timestamp;

        List<Object> entries = CurveCache.shared.entries;
        synchronized (entries) {
            entries.add(line);
            while (entries.size() > LINE_COUNT) {
                entries.remove(0);
            }
            for (Object o : entries) {
                FrameState.Line l = (FrameState.Line) o;
                out.lines.points.add(l);
                out.timeline.dates.add(l.date);
            }
        }
        return out;
    }

    /**
     * Times of the M lines, oldest first. getDate counts positions 1..100 across the strip with
     * the newest line at 100; positions without a line give null.
     */
    public static class Timeline {
        public List<Date> dates = new ArrayList<>();

        public Date getDate(int position) {
            int i = position - (LINE_COUNT - dates.size()) - 1;
            if (i < 0 || i >= dates.size()) {
                return null;
            }
            return dates.get(i);
        }
    }
}
