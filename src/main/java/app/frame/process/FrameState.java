package app.frame.process;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * B/M frame as LiveView reads it: the M lines, oldest first, that its M strip draws.
 */
public class FrameState extends FrameFactory {
    public MarkPosition lines = new MarkPosition();

    public boolean isImageData() {
        return false;
    }

    public static class MarkPosition {
        public List<Line> points = new ArrayList<>();
    }

    public static class Line {
        public byte[] samples;
        public Date date;
    }
}
