package detect.polygon;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/**
 * Four-corner candidate; slot 0 to 3 holds corners A to D, kept in both the named fields and the
 * two parallel lists.
 */
public class PolygonCandidate {
    double score;
    
    Corner cornerA;
    Corner cornerB;
    Corner cornerC;
    Corner cornerD;
    
    List<Point> points;
    List<Corner> pairs;

    int counter = 0;

    /**
     * Constructor
     */
    PolygonCandidate() {
        // Both lists are pre-filled with four nulls so setCorner can use set(position) in any
        // order; computeScore and hasBalancedDiagonals will throw on a slot that was never set.
        points = new ArrayList<>();
        pairs = new ArrayList<>();
        points.add(null);
        points.add(null);
        points.add(null);
        points.add(null);
        pairs.add(null);
        pairs.add(null);
        pairs.add(null);
        pairs.add(null);
    }

    /**
     * Calculate the distance between two points
     * @param currentPoint Point A
     * @param compPoint Point B
     * @return Distance
     */
    private double distance(Point currentPoint, Point compPoint) {
        // A missing point gives distance 0, which makes the ratio checks in hasBalancedDiagonals
        // fail only for the other side.
        if (currentPoint != null && compPoint != null) {
            return Math.sqrt((compPoint.x - currentPoint.x) * (compPoint.x - currentPoint.x) + (compPoint.y - currentPoint.y) * (compPoint.y - currentPoint.y) );
        } else return 0;
    }

    /**
     * Scale point position in comparison with actual view size
     * @param point Point to be scaled
     * @param scalar Scale value
     * @return New scaled point
     */
    private static Point scalePoint(Point point, double scalar) {
        // intValue truncates toward zero, so 2.7 scaled by 1 becomes 2.
        int x = Double.valueOf(point.x * scalar).intValue();
        int y = Double.valueOf(point.y * scalar).intValue();
        return new Point(x, y);
    }

    /**
     * Set corner to the polygon
     * @param corner Corner with data
     * @param position Position of the corner
     */
    public void setCorner(Corner corner, int position) {
        // A position outside 0 to 3 throws from set before any field is touched.
        points.set(position, corner.corner);
        pairs.set(position, corner);

        switch (position) {
            case 0:
                cornerA = corner;
                break;
            case 1:
                cornerB = corner;
                break;
            case 2:
                cornerC = corner;
                break;
            case 3:
                cornerD = corner;
                break;
        }
    }

    /**
     * Calculate score of the candidate
     * @return Score
     */
    public double computeScore() {
        // Each corner adds its area, then +1 for an angle gap under 95 degrees, or a penalty that
        // grows with the gap: 135 degrees costs (45 * 2) / 90 = 1.
        double total = 0.0;
        for (Corner pair : pairs) {
            total += pair.area;

            double leftAngle = pair.left.angle;
            // Angles above 180 are folded to negative so 350 becomes -10 and compares with 5 as a
            // 15 degree gap, not 345.
            if (360 - leftAngle <= leftAngle) {
                leftAngle -= 360;
            }

            double rightAngle = pair.right.angle;
            if (360 - rightAngle <= rightAngle) {
                rightAngle -= 360;
            }

            double angle = Math.abs(leftAngle - rightAngle);
            if (angle < 95) {
                total += 1;
            } else {
                total -= (((angle - 90) * 2) / 90);
            }
        }

        // The result is cached in score, which detectCorners reads without calling computeScore
        // again.
        score = total;
        return score;
    }

    /**
     * Get scaled corners
     * @param scale Scale value
     * @return Array of scaled corners
     */
    public Point[] scaledCorners(double scale) {
        Point[] scaledPoints = new Point[4];

        scaledPoints[0] = scalePoint(cornerA.corner, scale);
        scaledPoints[1] = scalePoint(cornerB.corner, scale);
        scaledPoints[2] = scalePoint(cornerC.corner, scale);
        scaledPoints[3] = scalePoint(cornerD.corner, scale);

        return scaledPoints;
    }

    /**
     * Check if the sides of the polygon are of valid length
     * @return True or False
     */
    public boolean hasValidSides() {
        // Sides are checked by coordinate difference, not length, so this also enforces the corner
        // layout: D to the right of A, B below A, C right of B, C below D, each by at least 10
        // pixels.
        if (cornerD.corner.x - cornerA.corner.x < 10) {
            return false;
        }
        if (cornerB.corner.y - cornerA.corner.y < 10) {
            return false;
        }
        if (cornerC.corner.x - cornerB.corner.x < 10) {
            return false;
        }
        if (cornerC.corner.y - cornerD.corner.y < 10) {
            return false;
        }
        return true;
    }

    /**
     * Check if the angles and side lengths of the polygon are balanced
     * @return True or False
     */
    public boolean hasBalancedDiagonals() {
        // Compares opposite corners: left-line angles of A and B, and right-line angles of A and
        // C, folded near 0 or 90; a difference over 25 degrees rejects the candidate.
        List<Double> diagonalArea = new ArrayList<>();
        List<Double> diagonalRight = new ArrayList<>();

        // Calculate corner if balanced in correct sector of angles
        diagonalArea.add(pairs.get(0).left.angle > 315 ? 360.0 - pairs.get(0).left.angle : pairs.get(0).left.angle);
        diagonalArea.add(pairs.get(1).left.angle > 315 ? 360.0 - pairs.get(1).left.angle : pairs.get(1).left.angle);
        diagonalRight.add(pairs.get(0).right.angle > 225 ? 270.0 - pairs.get(0).right.angle : 90.0 - pairs.get(0).right.angle);
        diagonalRight.add(pairs.get(2).right.angle > 225 ? 270.0 - pairs.get(2).right.angle : 90.0 - pairs.get(2).right.angle);

        double angleDiffLeft = Math.abs(diagonalArea.get(0)) - Math.abs(diagonalArea.get(1));
        double angleDiffRight = Math.abs(diagonalRight.get(0)) - Math.abs(diagonalRight.get(1));

        if (Math.abs(angleDiffLeft) > 25) return false;
        if (Math.abs(angleDiffRight) > 25) return false;

        double diagAC = distance(pairs.get(0).corner, pairs.get(2).corner);
        double diagBD = distance(pairs.get(1).corner, pairs.get(3).corner);

        // Diagonals may differ by at most a factor of 1.4, opposite sides by at most a factor of
        // 2.
        if (diagAC > diagBD * 1.4) return false;
        if (diagBD > diagAC * 1.4) return false;

        double sideAD = distance(pairs.get(0).corner, pairs.get(3).corner);
        double sideBC = distance(pairs.get(1).corner, pairs.get(2).corner);

        if (sideAD > sideBC * 2) return false;
        if (sideBC > sideAD * 2) return false;

        double sideDC = distance(pairs.get(3).corner, pairs.get(2).corner);
        double sideBA = distance(pairs.get(1).corner, pairs.get(0).corner);

        if (sideBA > sideDC * 2) return false;
        if (sideDC > sideBA * 2) return false;

        return true;
    }
}
