package scanner.core.probe;

import app.frame.process.CodecUtil;

/**
 * A codec that carries the display modes of a record: the style of the top line over the image
 * (ExamViewerBase.topLineMode: 0 centred, 1 left half, 3 right half, other values none) and whether
 * the image is shown mirrored. MainActivity copies both into the viewers for every frame when the
 * codec in use is one.
 */
public class RecordCodec extends CodecUtil {
    public int topLineMode = 2;
    public boolean mirrored;
}
