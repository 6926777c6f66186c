/*
 * Holds one detected corner point with its two adjoining segments, plus a contour Mat and an area
 * and perimeter that start at zero.
 */
package detect.polygon;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class Corner {
    Mat contour;
    Point corner;
    Segment left;
    Segment right;
    double area = 0;
    double perimeter = 0;
    Corner() {

    }
    Corner (Point corner, Segment left, Segment right) {
        this.corner = corner;
        this.left = left;
        this.right = right;
    }
}
