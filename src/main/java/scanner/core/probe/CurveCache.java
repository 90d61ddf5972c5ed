package scanner.core.probe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The M lines of the B/M mode, oldest first, shared by the frames that FrameFactory.convert makes,
 * so each frame carries the strip up to itself. MainActivity empties it when scanning restarts.
 */
public class CurveCache {

    public static final CurveCache shared = new CurveCache();

    // The list is its own lock, so clear() and a block synchronized on it never overlap.
    public final List<Object> entries = Collections.synchronizedList(new ArrayList<>());
}
