package app.frame.process;

/** A point size of a scan's image. */
public class ImageSize {
}
