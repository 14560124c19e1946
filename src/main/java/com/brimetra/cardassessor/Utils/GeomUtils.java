/*
 * Formats, converts and scales the corner lists that OpenCV contours use, and computes the cosine
 * of the angle at a quadrilateral corner, which is near 0 at a right angle.
 */
package com.brimetra.cardassessor.Utils;

import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;

import java.util.Arrays;

public class GeomUtils {

    public static String pointsToString(MatOfPoint2f points) {
        return Arrays.toString(points.toArray());
    }

    /**
     * Multiplies every x and y by factor.
     */
    public static MatOfPoint2f scaleRectangle(MatOfPoint2f rectangle, double factor) {
        // Builds a new matrix from the scaled points; factor 0.5 turns the corner (200, 100) into
        // (100, 50).
        Point[] points = rectangle.toArray();
        for (Point point : points) {
            point.x *= factor;
            point.y *= factor;
        }
        return new MatOfPoint2f(points);
    }

    public static MatOfPoint2f toMatOfPointFloat(MatOfPoint mat) {
        return new MatOfPoint2f(mat.toArray());
    }

    /**
     * MatOfPoint stores its coordinates as 32-bit integers.
     */
    public static MatOfPoint toMatOfPointInt(MatOfPoint2f mat) {
        return new MatOfPoint(mat.toArray());
    }

    /**
     * Cosine of the angle at pt0 between the lines to pt1 and pt2.
     */
    public static double angle(Point pt1, Point pt2, Point pt0) {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        // The 1e-10 keeps the division finite when a point coincides with pt0. Example: pt0 (0,0),
        // pt1 (1,0), pt2 (0,1) gives 0; pt2 (1,1) gives 1/sqrt(2), about 0.707.
        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }
}
