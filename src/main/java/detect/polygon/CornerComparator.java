/*
 * Orders corners for sorting: modes 0 and 2 compare by x+y, and any other mode compares by y−x, so
 * the corner (3,5) sorts by 8 or by 2.
 */
package detect.polygon;

import java.util.Comparator;

public class CornerComparator implements Comparator<Corner> {

    int mode = 0;

    CornerComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Corner lhs, Corner rhs) {
        Double diff1;
        Double diff2;
        if (this.mode==0||this.mode==2) {
            diff1 = (lhs.corner.y + lhs.corner.x);
            diff2 = (rhs.corner.y + rhs.corner.x);
        } else {
            diff1 = (lhs.corner.y - lhs.corner.x);
            diff2 = (rhs.corner.y - rhs.corner.x);
        }
        return diff1.compareTo(diff2);
    }
}
