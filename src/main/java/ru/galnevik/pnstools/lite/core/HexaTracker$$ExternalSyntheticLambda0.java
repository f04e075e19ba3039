/*
 * Compares two objects in one of two modes, chosen by classId. Mode 0 orders HexaTracker$Cell
 * objects by cellId. Any other value orders map entries whose keys look like "a,b", comparing the
 * first number and then the second as numbers rather than text, so "2,9" comes before "2,10". A
 * key without a comma or with a non-numeric part throws.
 */
package ru.galnevik.pnstools.lite.core;

import java.util.Comparator;
import java.util.Map;

public final class HexaTracker$$ExternalSyntheticLambda0 implements Comparator {
    public final int classId;

    public HexaTracker$$ExternalSyntheticLambda0(int classId) {
        this.classId = classId;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.classId) {
            case 0:
                return Integer.compare(((HexaTracker$Cell) obj).cellId, ((HexaTracker$Cell) obj2).cellId);
            default:
                Map.Entry entry = (Map.Entry) obj;
                Map.Entry entry2 = (Map.Entry) obj2;
                String[] split = ((String) entry.getKey()).split(",");
                String[] split2 = ((String) entry2.getKey()).split(",");
                int compare = Long.compare(Long.parseLong(split[0]), Long.parseLong(split2[0]));
                return compare != 0 ? compare : Long.compare(Long.parseLong(split[1]), Long.parseLong(split2[1]));
        }
    }
}
