package detect.polygon;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

/**
 * Outline found in an image and its corner points; either may be null.
 */
public class DetectionResult {
    MatOfPoint contour;
    Point[] points;
    /**
     * Keeps the given references; neither value is copied or checked for null.
     */
    DetectionResult(MatOfPoint contour, Point[] points) {
        this.contour = contour;
        this.points = points;
    }
}
