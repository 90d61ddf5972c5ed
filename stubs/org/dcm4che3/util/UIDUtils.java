// Stand-in for org.dcm4che3.util.UIDUtils of dcm4che (org.dcm4che:dcm4che-core), which no registry
// here serves. Only the member this project calls.
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDUtils {
    /**
     * A new unique UID: "2.25." and a random UUID read as one unsigned 128-bit integer
     * (the UUID-derived UID form of DICOM PS3.5 B.2).
     */
    public static String createUID() {
        UUID uuid = UUID.randomUUID();
        byte[] bytes = ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
        return "2.25." + new BigInteger(1, bytes);
    }
}
