// Stand-in for org.dcm4che3.data.Attributes of dcm4che (org.dcm4che:dcm4che-core), which no
// registry here serves. A data set: values by tag with their VR, kept in ascending tag order.
// Only the members this project calls.
package org.dcm4che3.data;

import java.util.Map;
import java.util.TreeMap;

public class Attributes {
    private static class Element {
        final VR vr;
        final Object value;

        Element(VR vr, Object value) {
            this.vr = vr;
            this.value = value;
        }
    }

    // Tags compare as unsigned numbers, so the item tags (FFFE,xxxx) would sort last.
    private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);

    public Attributes() {
    }

    /** Sets a text value (several values joined by '\'); returns the value it replaces, or null. */
    public Object setString(int tag, VR vr, String value) {
        return set(tag, vr, value);
    }

    /** Sets binary integer values (US, UL); returns the value it replaces, or null. */
    public Object setInt(int tag, VR vr, int... values) {
        return set(tag, vr, values);
    }

    private Object set(int tag, VR vr, Object value) {
        Element old = elements.put(tag, new Element(vr, value));
        return old == null ? null : old.value;
    }

    /** The text value of tag, or null when it is not set or not text. */
    public String getString(int tag) {
        Element element = elements.get(tag);
        return element != null && element.value instanceof String ? (String) element.value : null;
    }

    /** The value of tag as set (String or int[]), or null. */
    public Object getValue(int tag) {
        Element element = elements.get(tag);
        return element == null ? null : element.value;
    }

    public VR getVR(int tag) {
        Element element = elements.get(tag);
        return element == null ? null : element.vr;
    }

    /** The tags that hold a value, in ascending order. */
    public int[] tags() {
        int[] tags = new int[elements.size()];
        int i = 0;
        for (Map.Entry<Integer, Element> entry : elements.entrySet()) {
            tags[i++] = entry.getKey();
        }
        return tags;
    }
}
