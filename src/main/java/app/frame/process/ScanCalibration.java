package app.frame.process;

/** The calibration of a scan. */
public class ScanCalibration {
}
