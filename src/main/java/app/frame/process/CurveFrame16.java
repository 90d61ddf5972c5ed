package app.frame.process;

/**
 * Power (PDI) frame (type 6, unsigned) from ParamCodec, drawn by ColorFragment.
 */
public class CurveFrame16 extends EmptyFrame {
    public CurveFrame16Data data;

    @Override
    public boolean isColorFragmentPower() {
        return true;
    }

    /**
     * Same layout as ColorFrameInfo.ColorFrameData, with unsigned power values.
     */
    public static class CurveFrame16Data extends ColorFrameInfo.ColorFrameData {
    }
}
