package scanner.core.probe;

import app.annotation.PwViewer;
import app.frame.process.BeamData;
import app.frame.process.Logger;

/**
 * Loads a beam frame's curve (pwParams.values) into the open PW log, gives the frame the strip that
 * ends with it as pwParams.curveData, and redraws PwViewer's spectrum when it shows that frame.
 */
public class BeamDataThread extends Thread {
    public final Logger logger;
    public final BeamData beamData;

    public BeamDataThread(Logger logger, BeamData beamData) {
        this.logger = logger;
        this.beamData = beamData;
    }

    @Override
    public void run() {
        byte[] strip;
        synchronized (logger) {
            if (logger.reader == null || beamData.pwParams.values == null) {
                return;
            }
            strip = logger.load(logger.reader.log, beamData.pwParams.values);
        }
        beamData.pwParams.curveData = strip;
        PwViewer viewer = PwViewer.getInstance();
        if (viewer.beamData == beamData) {
            viewer.motionView.postInvalidate();
        }
    }
}
