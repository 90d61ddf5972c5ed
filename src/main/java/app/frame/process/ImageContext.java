package app.frame.process;

/** The region of a scan's image. */
public class ImageContext {
}
