package app.frame.process;

/** The probe of a scan. */
public class ScanProbe {
}
