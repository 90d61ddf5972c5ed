package scanner.core.probe;

import app.frame.process.Logger;

/**
 * The worker of one opening of the PW log. Started just before the log is opened, it waits for
 * the opening, then appends the curves that load tasks queue, in order, until the log is closed or
 * another one is opened.
 */
public class LoggerThread extends Thread {
    public final Logger logger;

    public LoggerThread(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        synchronized (logger) {
            try {
                while (logger.reader == null && logger.enabled) {
                    logger.wait();
                }
                Logger.Reader reader = logger.reader;
                if (reader == null || reader.worker != null) {
                    return;
                }
                reader.worker = this;
                while (logger.reader == reader) {
                    float[] curve = logger.queue.poll();
                    if (curve == null) {
                        logger.wait();
                        continue;
                    }
                    reader.log.append(curve);
                    logger.notifyAll();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
