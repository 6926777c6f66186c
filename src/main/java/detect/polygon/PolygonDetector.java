/*
 * Finds a four-cornered outline in a frame and returns its corners in frame coordinates.
 * detectCorners shrinks the frame to 250 pixels tall, greys it, keeps an unblurred copy in
 * processedImage and tunes Canny thresholds by contour count. detectPolygon then runs Hough line
 * detection on the edges and splits the lines into near-vertical and near-horizontal sets.
 * findCandidates crosses those sets into corners, rankCorners scores each corner for four corner
 * positions from the brightness around it, and buildCandidates joins ranked corners into checked
 * candidates, of which the highest scoring wins. Drawing happens only when debugImage is non-null,
 * which only processImage sets.
 */
package detect.polygon;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class PolygonDetector {

    /**
     * Clone of the full-size frame; everything drawn on it uses points scaled back up by the
     * resize ratio.
     */
    Mat debugImage;
    Mat inputCopy;
    /**
     * Grey, resized, unblurred frame set by detectCorners; warpLine rotates this image rather than
     * its argument, so it must be set before any ranking runs.
     */
    Mat processedImage;

    /**
     * Constructor
     */
    public PolygonDetector() {

    }

    /**
     * Build candidates using all combinations between points included in the lists
     * @param listA Points labeled A
     * @param listB Points labeled B
     * @param listC Points labeled C
     * @param listD Points labeled D
     * @return List of candidates
     */
    private List<PolygonCandidate> buildCandidates(LinkedList<Corner> listA,
                                                   LinkedList<Corner> listB,
                                                   LinkedList<Corner> listC,
                                                   LinkedList<Corner> listD) {
        List<PolygonCandidate> candidates = new ArrayList<>();

        // Only the first quarter of each list is used
        int sizeA = listA.size() / 4;
        // Integer division: a list of 7 corners gives 1, and any list with fewer than 4 corners
        // gives 0, in which case no candidate is built at all.
        int sizeB = listB.size() / 4;
        int sizeC = listC.size() / 4;
        int sizeD = listD.size() / 4;

        // Check all possible variants between points of the lists
        for (int i = 0; i < sizeA; i++) {
            Corner cornerA = listA.get(i);

            for (int j = 0; j < sizeB; j++) {
                Corner cornerB = listB.get(j);

                // Neighbouring corners must share a line, either the same horizontal (right) or
                // the same vertical (left) segment, matched by index; the same test is applied to
                // B and C, A and D, and C and D, so the four corners form a closed chain.
                if (cornerA.right.index != cornerB.right.index && cornerA.left.index != cornerB.left.index) {
                    continue;
                }

                for (int k = 0; k < sizeC; k++) {
                    Corner cornerC = listC.get(k);

                    if (cornerB.left.index != cornerC.left.index && cornerB.right.index != cornerC.right.index) {
                        continue;
                    }

                    for (int l = 0; l < sizeD; l++) {
                        Corner cornerD = listD.get(l);

                        if (cornerA.left.index != cornerD.left.index && cornerA.right.index != cornerD.right.index) {
                            continue;
                        }

                        if (cornerC.right.index != cornerD.right.index && cornerC.left.index != cornerD.left.index) {
                            continue;
                        }

                        PolygonCandidate candidate = new PolygonCandidate();
                        candidate.setCorner(listA.get(i), 0);
                        candidate.setCorner(listB.get(j), 1);
                        candidate.setCorner(listC.get(k), 2);
                        candidate.setCorner(listD.get(l), 3);

                        // Requires at least 10 pixels of spread in a fixed layout (y grows
                        // downward): D right of A, B below A, C right of B and C below D, so A, B,
                        // C and D run top-left, bottom-left, bottom-right, top-right.
                        if (!candidate.hasValidSides()) continue;
                        // Rejects the candidate when matching corner angles differ by more than 25
                        // degrees, when one diagonal exceeds 1.4 times the other, or when a side
                        // exceeds twice its opposite side.
                        if (!candidate.hasBalancedDiagonals()) continue;

                        candidates.add(candidate);

                        // Stops at the tenth accepted candidate; since the lists are ordered by
                        // weighted score, the earliest accepted combinations come from the
                        // best-ranked corners.
                        if (candidates.size() > 9) {
                            return candidates;
                        }
                    }
                }
            }
        }

        return candidates;
    }

    /**
     * Insert a weighted copy of the corner into the list, keeping it ordered by score
     * @param corners Ordered list of corners
     * @param corner Corner to be inserted
     * @param score Raw score of the corner
     * @param rank Position of the corner in the sorted list
     * @param total Number of all corners
     */
    private static void insertRanked(LinkedList<Corner> corners, Corner corner, double score, int rank, int total) {
        Mat contour = corner.contour;

        // A fresh Corner is made so the same crossing can sit in all four lists with a different
        // area, which here holds the weighted score rather than an area.
        Corner newCorner = new Corner(corner.corner, corner.left, corner.right);

        newCorner.area = score;
        newCorner.contour = contour;

        // Angles of 180 or more are shifted down by 360 (350 becomes -10) so lines on either side
        // of 0 compare as close; left 350 and right 85 give a crossing angle of 95.
        double leftAngle = newCorner.left.angle;
        if (360 - leftAngle <= leftAngle) {
            leftAngle -= 360;
        }

        double rightAngle = newCorner.right.angle;
        if (360 - rightAngle <= rightAngle) {
            rightAngle -= 360;
        }

        double angleFix = Math.abs(leftAngle - rightAngle);

        // Crossings wider than 105 degrees get a factor of 0, so their weighted score becomes zero
        // whatever the brightness score was.
        if (angleFix > 105) {
            angleFix = 0.0;
        }

        // Rank weight (total - rank) / (total + rank): rank 0 keeps the full score, rank 100 of
        // 500 corners scales it by 400 / 600, about 0.67.
        newCorner.area *= (double) (total - rank) / (total + rank);

        // A right-angle crossing keeps the score as is; a 45-degree crossing halves it.
        newCorner.area *= angleFix / 90;


        boolean alreadyInserted = false;

        // Inserts before the first lower entry, keeping the list in descending order; an equal
        // score goes after existing ones.
        for (int i = 0; i < corners.size(); i++) {
            Corner compCorner = corners.get(i);
            if (newCorner.area > compCorner.area) {
                corners.add(i, newCorner);
                alreadyInserted = true;
                break;
            }
        }
        // Together with the insertion rule this keeps every stored score above -1: a raw score of
        // -10 weighted by 0.5 gives -5 and is dropped, while weighted by 0.05 it gives -0.5 and is
        // kept.
        if (!alreadyInserted) {
            if (newCorner.area > -1) corners.add(newCorner);
        }
    }

    /**
     * Rotate the processed image around the corner point
     * @param src Source image (not used, the processed image is rotated)
     * @param corner Corner that will be used for the rotation
     * @return Rotated image
     */
    private Mat warpLine(Mat src, Corner corner) {
        Point center = corner.corner;

        // Uses the horizontal line's angle when it lies within 55 degrees of 0 or 360, otherwise
        // the vertical line's angle.
        double angle = corner.right.angle > 55 && corner.right.angle < 295 ? corner.left.angle : corner.right.angle;
        // Rotation in degrees: 10 gives -10, 350 gives 10, and 100 gives 10 (angle minus 90).
        double angleFix = angle < 55 ? -angle : angle > 295 ? 360 - angle : angle - 90;

        Mat rotation = Imgproc.getRotationMatrix2D(center, angleFix, 1);
        Mat rotatedImage = new Mat();
        // Output keeps the processed image's size; pixels rotated in from outside the image are
        // filled with zero by warpAffine's default border.
        Imgproc.warpAffine(processedImage, rotatedImage, rotation, processedImage.size());
        // Frees the rotation matrix; the rotated image is owned by the caller, which releases it
        // after scoring.
        rotation.release();

        return rotatedImage;
    }

    /**
     * Scale point position in comparison with actual view size
     * @param point Point to be scaled
     * @param scalar Scale value
     * @return New scaled point
     */
    private Point scalePoint(Point point, double scalar) {
        // intValue truncates toward zero, so 12.7 scaled by 2 gives 25, not 25.4.
        int x = Double.valueOf(point.x * scalar).intValue();
        int y = Double.valueOf(point.y * scalar).intValue();
        return new Point(x, y);
    }

    /**
     * Find candidates for recognized shapes
     * @param vertical Vertical lines
     * @param horizontal Horizontal lines
     * @param size Size of the plane
     * @param scalar Value of the scale for preview
     * @return List of candidates
     */
    private List<PolygonCandidate> findCandidates(List<Segment> vertical, List<Segment> horizontal, Size size, double scalar) {
        // Line intersection points
        List<Corner> pairs = new ArrayList<>();
        // Stays empty when no line pair crosses, so detectPolygon then finds no candidate.
        List<PolygonCandidate> result = new ArrayList<>();

        for (Segment verticalLine : vertical) {
            for (Segment horizontalLine : horizontal) {
                Point intersection = verticalLine.intersect(horizontalLine, size);
                // An x of Double.MAX_VALUE marks a pair with no usable crossing within the given
                // size, and the pair is skipped.
                if (intersection.x != Double.MAX_VALUE) {
                    Corner pair = new Corner();
                    // Left always holds the vertical-set line and right the horizontal-set line;
                    // buildCandidates and insertRanked rely on that split.
                    pair.left = verticalLine;
                    pair.right = horizontalLine;
                    pair.corner = intersection;

                    // Angle between the two lines
                    double leftAngle = verticalLine.angle;
                    if (360 - leftAngle <= leftAngle) {
                        leftAngle -= 360;
                    }

                    double rightAngle = horizontalLine.angle;
                    if (360 - rightAngle <= rightAngle) {
                        rightAngle -= 360;
                    }

                    // The perimeter field holds the crossing angle in degrees; lines at 5 and 95
                    // give 90.
                    pair.perimeter = Math.abs(leftAngle - rightAngle);
                    pairs.add(pair);
                }
            }
        }

        if (pairs.size() > 0 ) {
            // Crossings up to 95 degrees come first, largest first, then wider ones, smallest
            // first: 93, 88 and 60 sort ahead of 96 and then 120, so angles nearest the right
            // angle head the list.
            pairs.sort(new Comparator<Corner>() {
                @Override
                public int compare(Corner o1, Corner o2) {
                    double o1Per = o1.perimeter;
                    double o2Per = o2.perimeter;
                    if (o1Per > 95 && o2Per > 95) {
                        if (o1Per == o2Per) return 0;

                        return o1Per > o2Per ? 1 : -1;
                    } else if (o1Per > 95) {
                        return 1;
                    } else if (o2Per > 95) {
                        return -1;
                    } else {
                        if (o1Per == o2Per) return 0;

                        return o1Per > o2Per ? -1 : 1;
                    }
                }
            });

            // Keeps at most 500 corners.
            List<Corner> bestPairs = pairs.subList(0, pairs.size() > 500 ? 500 : pairs.size());

            // Find best option on four sides of the frame
            Map<Integer, LinkedList<Corner>> rankedCornersMap = rankCorners(processedImage, bestPairs, scalar);
            // All four keys are always filled by rankCorners, though any list may be empty.
            result = buildCandidates(rankedCornersMap.get(0), rankedCornersMap.get(1), rankedCornersMap.get(2), rankedCornersMap.get(3));
        }

        return result;
    }

    /**
     * Detect current polygon on the image
     * @param image Source image
     * @param maxSize Maximum number of detected lines
     * @param scalar Scale value
     * @return Polygon candidate
     */
    private PolygonCandidate detectPolygon(Mat image, int maxSize, double scalar) {
        // Detect lines on image
        Mat lines = new Mat();
        // Starting Hough vote threshold, adjusted in steps of 5; escape caps the number of passes.
        int threshold = 35;
        int escape = 0;

        // Check for image if there is a number of detected lines in needed range
        do {
            // One-pixel distance and one-degree angle resolution; each pass overwrites lines.
            Imgproc.HoughLines(image, lines, 1, 1 * Math.PI / 180, threshold, 0, 0);

            System.out.println(lines.rows());

            // Too many lines raises the threshold, otherwise it drops by 5. The loop repeats while
            // the count lies outside 35 to maxSize, the threshold stays above 5 and fewer than 9
            // passes ran: with maxSize 100 and 140 lines, 35 becomes 40.
            if (lines.rows() > maxSize) {
                threshold += 5;
            } else {
                threshold -= 5;
            }
            escape++;
        } while ((lines.rows() < 35 ||
                lines.rows() > maxSize) &&
                (threshold > 5 && escape < 9));

        System.out.println(lines.rows());

        List<Segment> segments = new ArrayList<>();
        List<Segment> vertical = new ArrayList<>();
        List<Segment> horizontal = new ArrayList<>();
        List<Double> angles = new ArrayList<>();

        // Points
        Mat points = new Mat();

        // Fill segments collection
        for (int i = 0; i < lines.rows(); i++) {
            // Each Hough row holds the distance rho and the normal angle theta in radians.
            double rho = lines.get(i, 0)[0], theta = lines.get(i, 0)[1];

            angles.add(theta * 2);

            double a = Math.cos(theta), b = Math.sin(theta);
            Point angleVector = new Point(Math.cos(theta * 2), Math.sin(theta * 2));
            points.push_back(new MatOfPoint2f(angleVector));

            // (x0, y0) is the point of the line nearest the origin; the endpoints lie 10000 pixels
            // each way along the line direction, far past the 250-pixel-tall image.
            double x0 = a * rho, y0 = b * rho;
            Point pt1 = new Point(Math.round(x0 + 10000 * (-b)), Math.round(y0 + 10000 * a));
            Point pt2 = new Point(Math.round(x0 - 10000 * (-b)), Math.round(y0 - 10000 * a));

            // The segment angle is theta in degrees, and i ties the segment to its Hough row.
            Segment seg = new Segment(pt1, pt2, theta * 180 / Math.PI, rho, i);

            segments.add(seg);
        }

        if (segments.size() == 0) {
            return null;
        }

        for (int i = 0; i < segments.size(); i++) {
            Segment seg = segments.get(i);

            // A normal within 45 degrees of the x axis means the line itself runs near vertical:
            // theta 10 goes to the vertical set, theta 90 to the horizontal set.
            if (seg.angle < 45 || seg.angle > 315 || (seg.angle > 135 && seg.angle < 225) ) {
                boolean hasNear = false;

                // A line near one already kept in its set is dropped, so the first one in Hough
                // output order survives.
                for (Segment orientation : vertical) {
                    if (orientation.isNear(seg)) {
                        hasNear = true;
                    }
                }

                if (!hasNear) {
                    vertical.add(seg);
                }
            } else {
                boolean hasNear = false;

                for (Segment orientation : horizontal) {
                    if (orientation.isNear(seg)) {
                        hasNear = true;
                    }
                }

                if (!hasNear) {
                    horizontal.add(seg);
                }
            }
        }

        // Draw lines on preview
        if (debugImage != null) {
            for (Segment seg : vertical) {
                Imgproc.line(debugImage, scalePoint(seg.start, scalar), scalePoint(seg.end, scalar), new Scalar(0, 0, 255), 2);
            }

            for (Segment seg : horizontal) {
                Imgproc.line(debugImage, scalePoint(seg.start, scalar), scalePoint(seg.end, scalar), new Scalar(0, 255, 255), 2);
            }
        }

        // Find candidates
        List<PolygonCandidate> candidates = findCandidates(vertical, horizontal, image.size(), scalar);

        // Starting at 0 means only a candidate with a positive score can be chosen; with none,
        // null is returned.
        double selectedScore = 0;
        PolygonCandidate result = null;

        if (candidates.size() > 0) {
            for (PolygonCandidate candidate : candidates) {
                // computeScore also stores the score field that detectCorners compares with 5.2.
                if (candidate.computeScore() > selectedScore) {
                    selectedScore = candidate.computeScore();
                    result = candidate;
                }
            }
        }

        return result;
    }

    /**
     * Compute brightness based scores of the point for each of the four corner positions
     * @param process Processed image
     * @param p Corner position
     * @param scalar Value of the scale
     * @return Scores by corner position, or null if the point is too close to the border
     */
    private Map<Integer, Double> computeCornerScores(Mat process, Point p, double scalar) {
        Map<Integer, Double> scores = new HashMap<>();
        try {
            Size size = process.size();
            int range = 10;

            // Points within 2 pixels of the border get null, and rankCorners skips them.
            if (p.x < 2 || p.x > size.width - 2 || p.y < 2 || p.y > size.height - 2) {
                return null;
            }

            // The range shrinks so the square fits the image: a point at x = 6 gets a range of 6,
            // and a point 4 pixels from the bottom edge gets 4.
            if (p.x < 10) {
                range = (int)p.x;
            }

            if (p.y < range) {
                range = (int)p.y;
            }

            if (p.x + range > size.width) {
                range = (int)(size.width - p.x);
            }

            if (p.y + range > size.height) {
                range = (int)(size.height - p.y);
            }

            Point br = new Point(p.x + range, p.y + range);
            Point tl = new Point(p.x - range, p.y - range);

            // Square window of side 2 * range centred on the point; submat shares pixels with the
            // rotated image.
            Mat window = process.submat(new Rect(tl, br));


            // Clamps range to half the actual window so the quadrant loops stay inside it.
            if (window.cols() < range * 2) {
                range = window.cols() / 2;
            }

            if (window.rows() < range * 2) {
                range = window.rows() / 2;
            }

            // Pixel count of one quadrant, used to turn each sum into a mean.
            int area = range * range;

            double[] brightness = new double[4];

            double[] px;

            // top right
            double topright = 0;
            // By index, with row y growing down: slot 1 is the upper-left quadrant, 0 lower-left,
            // 3 lower-right and 2 upper-right; only the first channel is read, as the image is
            // grey.
            for (int y = 0; y < range; y++) {
                for (int x = 0; x < range; x++) {
                    px = window.get(y,x);
                    topright += px[0];
                }
            }
            topright /= area;
            brightness[1] = topright;

            // top left
            double topleft = 0;
            for (int y = range; y < range * 2; y++) {
                for (int x = 0; x < range; x++) {
                    px = window.get(y,x);
                    topleft += px[0];
                }
            }
            topleft /= area;
            brightness[0] = topleft;

            // bottom right
            double botright = 0;
            for (int y = range; y < range * 2; y++) {
                for (int x = range; x < range * 2; x++) {
                    px = window.get(y,x);
                    botright += px[0];
                }
            }
            botright /= area;
            brightness[3] = botright;

            // bottom left
            double botleft = 0;
            for (int y = 0; y < range; y++) {
                for (int x = range; x < range * 2; x++) {
                    px = window.get(y,x);
                    botleft += px[0];
                }
            }
            botleft /= area;
            brightness[2] = botleft;

            // Position i compares quadrant 3 - i (the contrast quadrant) with the other three, and
            // zeroes that quadrant's slot in its copy.
            for (int i = 0; i < 4; i++) {
                double[] newBrightness = brightness.clone();

                double contrast;

                if (i == 0) {
                    contrast = newBrightness[3];
                    newBrightness[3] = 0;
                } else if (i == 1) {
                    contrast = newBrightness[2];
                    newBrightness[2] = 0;
                } else if (i == 2) {
                    contrast = newBrightness[1];
                    newBrightness[1] = 0;
                } else {
                    contrast = newBrightness[0];
                    newBrightness[0] = 0;
                }


                // With non-negative means the zeroed slot sorts first, so slots 1 to 3 hold the
                // other three quadrants in ascending order.
                Arrays.sort(newBrightness);

                // Rescales so the contrast quadrant becomes 255: contrast 100 gives a factor of
                // 2.55, turning a mean of 50 into 127.5.
                double factor = 255 / contrast;
                newBrightness[1] *= factor;
                newBrightness[2] *= factor;
                newBrightness[3] *= factor;

                contrast *= factor;

                double contrastDiff = contrast - newBrightness[1];
                double contrastDiff2 = contrast - newBrightness[2];
                double contrastDiff3 = contrast - newBrightness[3];

                double avgBrightness = (newBrightness[1] + newBrightness[2] + newBrightness[3]) / 3;
                double endAvg = (avgBrightness - newBrightness[1]);
                double beginAvg = newBrightness[3] - avgBrightness;

                // Draws on the rotated copy after the sums were taken, so it leaves this call's
                // scores unchanged.
                Imgproc.line(process, br, tl, new Scalar(255, 255, 255));

                // Later rules override earlier ones, and the result is always 1, 0 or -10. Example
                // with others at 50, 60 and 70: diffs 205 and 185, average 60, endAvg and beginAvg
                // both 10; only the rule at 726 fires (195 > 50), giving 1.
                double number = 1;
                if (contrast > newBrightness[1] && contrast < newBrightness[3]) {
                    number = -10;
                }
                if (contrastDiff3 < 20) number = 0;

                if (contrastDiff < 0 && contrastDiff2 < 0 && contrastDiff3 < 0) {
                    if (Math.abs(contrastDiff) > 20) number = 1;
                }

                if (Math.abs(contrast - avgBrightness) > 5 * endAvg) {
                    number = 1;
                }

                if (Math.abs(beginAvg - endAvg) > 40) {
                    number = -10;
                }

                if (Math.abs(contrastDiff) > Math.abs(contrastDiff3) * 3) {
                    number = 0;
                }

                if (Math.abs(contrastDiff3) > Math.abs(contrastDiff) * 3) {
                    number = 0;
                }

                scores.put(i, number);
            }

            return scores;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scores;
    }

    /**
     * Sort possible sides depending on their rank and store to the corresponding list
     * @param process Processed image
     * @param corners All candidate corners
     * @param scalar Scale size
     * @return Map of corners lists
     */
    private Map<Integer, LinkedList<Corner>> rankCorners(Mat process, List<Corner> corners, double scalar) {
        LinkedList<Corner> corner0 = new LinkedList<>();
        LinkedList<Corner> corner1 = new LinkedList<>();
        LinkedList<Corner> corner2= new LinkedList<>();
        LinkedList<Corner> corner3 = new LinkedList<>();

        Map<Integer, LinkedList<Corner>> rankedCornersMap = new HashMap<>();

        List<Corner> img0 = new ArrayList<>(corners);
        img0.sort(new CornerComparator(0));

        List<Corner> img1 = new ArrayList<>(corners);
        img1.sort(new CornerComparator(1));

        List<Corner> img2 = new ArrayList<>(corners);
        img2.sort(new CornerComparator(2));

        List<Corner> img3 = new ArrayList<>(corners);
        img3.sort(new CornerComparator(3));

        // Reversing orders 1 and 2 makes their rank count from the other end of the comparator's
        // order.
        Collections.reverse(img1);
        Collections.reverse(img2);

        for (Corner corner : corners) {

            // warpLine rotates processedImage around this corner; the copy must be scored before
            // it is released.
            corner.contour = warpLine(process, corner);

            Map<Integer, Double> scored = computeCornerScores(corner.contour, corner.corner, scalar);
            corner.contour.release();

            if (scored == null) {
                continue;
            }

            // The rank is the corner's position in that position's ordering, and total is the
            // number of crossings kept (at most 500).
            insertRanked(corner0, corner, scored.get(0), img0.indexOf(corner), corners.size());
            insertRanked(corner1, corner, scored.get(1), img1.indexOf(corner), corners.size());
            insertRanked(corner2, corner, scored.get(2), img2.indexOf(corner), corners.size());
            insertRanked(corner3, corner, scored.get(3), img3.indexOf(corner), corners.size());
        }

        rankedCornersMap.put(0, corner0);
        rankedCornersMap.put(1, corner1);
        rankedCornersMap.put(2, corner2);
        rankedCornersMap.put(3, corner3);

        // Each list's best corner is marked only when no list is empty.
        if (debugImage != null && !corner0.isEmpty() && !corner1.isEmpty() && !corner2.isEmpty() && !corner3.isEmpty()) {

            // Circle radius grows with the scale, e.g. 20 pixels at a scale of 4.
            Imgproc.circle(debugImage, scalePoint(corner0.get(0).corner, scalar), 5 * (int)scalar, new Scalar(255, 255, 255), 4);
            Imgproc.putText(debugImage, "Corner 0", scalePoint(corner0.get(0).corner, scalar), Imgproc.FONT_HERSHEY_SIMPLEX, 3, new Scalar(255,255,255),5);
            Imgproc.circle(debugImage, scalePoint(corner1.get(0).corner, scalar), 5 * (int)scalar, new Scalar(255, 255, 255), 4);
            Imgproc.putText(debugImage, "Corner 1", scalePoint(corner1.get(0).corner, scalar), Imgproc.FONT_HERSHEY_SIMPLEX, 3, new Scalar(255,255,255),5);
            Imgproc.circle(debugImage, scalePoint(corner2.get(0).corner, scalar), 5 * (int)scalar, new Scalar(255, 255, 255), 4);
            Imgproc.putText(debugImage, "Corner 2", scalePoint(corner2.get(0).corner, scalar), Imgproc.FONT_HERSHEY_SIMPLEX, 3, new Scalar(255,255,255),5);
            Imgproc.circle(debugImage, scalePoint(corner3.get(0).corner, scalar), 5 * (int)scalar, new Scalar(255, 255, 255), 4);
            Imgproc.putText(debugImage, "Corner 3", scalePoint(corner3.get(0).corner, scalar), Imgproc.FONT_HERSHEY_SIMPLEX, 3, new Scalar(255,255,255),5);
        }

        return rankedCornersMap;
    }

    /**
     * Main function
     * @param src Source frame
     * @return Polygon vertices
     */
    public Point[] detectCorners(Mat src) {
        int cannyThreshold = 75;
        try {
            Size size = src.size();
            // A 1000-pixel-tall frame gives a ratio of 4 and is shrunk to 250 pixels tall; the
            // same ratio scales found points back up.
            double ratio = size.height / 250;
            Mat resized = new Mat();
            Mat canny = new Mat();
            Mat hierarchy = new Mat();

            Imgproc.resize(src, resized, new Size(size.width / ratio, size.height / ratio));

            // RGB to grey expects a three-channel frame; other inputs throw and end in the catch
            // below.
            Imgproc.cvtColor(resized, resized, Imgproc.COLOR_RGB2GRAY);

            // Cloned before the blur, so corner scoring reads unblurred brightness.
            processedImage = resized.clone();

            Imgproc.GaussianBlur(resized, resized, new Size(3, 3), 0);
            // At most three passes: over 130 contours raises the threshold by a third (75 to 100),
            // under 55 lowers it by a quarter (75 to 56); a count in between stops. canny keeps
            // the last pass's edges either way.
            for(int i = 1; i < 4; i++) {
                List<MatOfPoint> contours = new ArrayList<>();
                canny = new Mat();

                Imgproc.Canny(resized, canny, cannyThreshold, cannyThreshold * 3);

                Imgproc.findContours(canny, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

                Collections.sort(contours, new Comparator<MatOfPoint>() {
                    @Override
                    public int compare(MatOfPoint o1, MatOfPoint o2) {
                        return Double.valueOf(Imgproc.contourArea(o2)).compareTo(Imgproc.contourArea(o1));
                    }
                });

                if(contours.size() > 130) {
                    cannyThreshold = cannyThreshold * 4 / 3;
                    continue;
                } else if (contours.size() < 55)  {
                    cannyThreshold = cannyThreshold * 3 / 4;
                    continue;
                }
                break;
            }

            // Detect polygon on the current frame
            PolygonCandidate candidate = detectPolygon(canny, 100, ratio);
            // With no candidate or a score under 5.2, detection reruns allowing up to 1500 lines,
            // and that second result replaces the first even when it scores lower.
            if (candidate == null || candidate.score < 5.2) {
                candidate = detectPolygon(canny, 1500, ratio);
            }

            // Depicting contours
            if (candidate != null && debugImage != null) {
                Imgproc.line(debugImage, scalePoint(candidate.cornerA.corner, ratio), scalePoint(candidate.cornerB.corner, ratio), new Scalar(255, 255, 255), 5);
                Imgproc.line(debugImage, scalePoint(candidate.cornerB.corner, ratio), scalePoint(candidate.cornerC.corner, ratio), new Scalar(255, 255, 255), 5);
                Imgproc.line(debugImage, scalePoint(candidate.cornerC.corner, ratio), scalePoint(candidate.cornerD.corner, ratio), new Scalar(255, 255, 255), 5);
                Imgproc.line(debugImage, scalePoint(candidate.cornerD.corner, ratio), scalePoint(candidate.cornerA.corner, ratio), new Scalar(255, 255, 255), 5);
            }

            if (candidate != null) {
                // Corners return in A, B, C, D order, multiplied by the ratio and truncated to
                // whole pixels.
                return candidate.scaledCorners(ratio);
            }
        } catch (Exception ex) {
            // Any failure is logged and the method returns null.
            Log.e("PolygonProcessor", "getPolygonEdges: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Process image
     * @param frame Source frame
     * @return Image with depicted polygons
     */
    public Mat processImage(Mat frame) {
        // Cloned before detection so drawing is enabled; detectCorners resizes into new images and
        // leaves the frame itself unchanged.
        debugImage = frame.clone();
        inputCopy = frame.clone();

        // The returned corners are dropped; only the annotated clone is returned.
        detectCorners(frame);

        return debugImage;
    }
}
