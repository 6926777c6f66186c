/*
 * Models a line segment by its endpoints, an index and an origin pair, and for most points its
 * midpoint and its angle against a horizontal reference. Its methods compute line crossings,
 * angles and a nearness test.
 */
package detect.polygon;

import org.opencv.core.Point;
import org.opencv.core.Size;

public class Segment {
    public Point start;
    public Point end;
    public Point midpoint;
    public double angle = 0;
    public double originX = 0;
    public double originY = 0;
    public int index;
    Segment(Point start, Point end, double originX, double originY, int index) {
        this(start, end, index);
        this.originX = originX;
        this.originY = originY;
    }
    Segment(Point start, Point end, int index) {
        this.start = start;
        this.end = end;
        this.index = index;
        // Angle and midpoint are set only when start.x, start.y and end.y are nonzero. The
        // horizontal reference starting at (0,0) therefore skips this block and does not recurse;
        // otherwise angle stays 0 and midpoint stays null.
        if ((start.x!=0)&&(start.y!=0)&&(end.y!=0)) {
            this.angle = angleTo(new Segment(new Point(0, 0), new Point(10, 0), 0));
            this.midpoint = midpoint();
        }
    }
    public double angleAt(Point pt1, Point pt2, Point pt0) { // checks outgoing angles of two segs
        double angle = (Math.atan2(pt2.y - pt1.y, pt2.x - pt1.x) - Math.atan2(pt0.y - pt2.y, pt0.x - pt2.x)) * 180 / Math.PI;
        return angle;
    }
    public Point intersect(Segment s1, Size mSize) {
        double epsilon = 0;
        double a1 = end.y - start.y;
        double b1 = start.x - end.x;
        double c1 = a1*(start.x) + b1*(start.y);

        double a2 = s1.end.y - s1.start.y;
        double b2 = s1.start.x - s1.end.x;
        double c2 = a2*(s1.start.x)+ b2*(s1.start.y);

        // Each line is written as a·x + b·y = c, and delta is the determinant used by Cramer's
        // rule to solve both.
        double delta = a1*b2 - a2*b1;
        // parallel lines have no intersection point
        if (delta == 0) {
            return new Point(Double.MAX_VALUE, Double.MAX_VALUE);
        }
        else {
            double x = (b2*c1 - b1*c2)/delta;
            double y = (a1*c2 - a2*c1)/delta;
            // A crossing counts only strictly inside mSize and when the two originX values differ
            // by between 40 and 140; 10 and 100 differ by 90 and pass.
            if (x>(0) && y>(0) && x<(mSize.width-epsilon) && y<(mSize.height-epsilon) && Math.abs(Math.abs(originX - s1.originX) - 90 ) < 50) {
                return new Point(x,y);
            }
        }
        // no intersection point

        return new Point(Double.MAX_VALUE, Double.MAX_VALUE);
    };
    public double angleTo(Segment s1) {
        // The absolute difference of the two headings, in degrees, within [0, 360).
        double angle = Math.abs(((Math.atan2(s1.start.y-s1.end.y, s1.start.x-s1.end.x) - Math.atan2(start.y-end.y, start.x-end.x)) * 180 / Math.PI));
        return angle;
    }
    public Point midpoint() {
        return new Point((start.x + end.x)/2, (start.y + end.y)/2);
    }
    public boolean isNear(Segment s1) {
        // Two segments are near when both origin coordinates differ by less than 8.
        return (Math.abs(originX - s1.originX)<8&&Math.abs(originY - s1.originY)<8);
    };

}
