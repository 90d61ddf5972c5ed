package app.frame.process;

/** Marks a codec that decodes a scanning probe's live stream (CodecBase and its two codecs). */
public interface ScanCodec {
}
