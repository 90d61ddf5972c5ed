package app.frame.process;

/** The settings of a scan. */
public class ScanSettings {
}
