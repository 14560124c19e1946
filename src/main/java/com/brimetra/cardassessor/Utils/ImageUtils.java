/*
 * Straightens a photographed card. It gets the card's four corners from OpenCVUtils.getPoint and
 * puts them in a fixed clockwise order. It sizes the output from the longer edge of each pair of
 * opposite edges, then warps the bitmap onto an upright rectangle inset by the padding.
 */
package com.brimetra.cardassessor.Utils;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.Arrays;
import java.util.Comparator;

public class ImageUtils {

    /**
     * Finds the card in the bitmap and warps it into an upright rectangle, keeping padding pixels
     * of the surroundings on every side. Returns null when no card is found.
     */
    public static Bitmap correctPerspective(Bitmap bitmap, int padding) {
        MatOfPoint2f rectangle = OpenCVUtils.getPoint(bitmap);
        if (rectangle == null) {
            return null;
        }
        Point[] corners = orderCorners(rectangle.toArray());
        // Keeping the longer of each pair of opposite edges means a tilted card is not shrunk. For
        // example, a width of 300.4 with padding 10 gives outWidth 320.
        double width = Math.max(distance(corners[0], corners[1]), distance(corners[3], corners[2]));
        double height = Math.max(distance(corners[0], corners[3]), distance(corners[1], corners[2]));
        int outWidth = (int) Math.round(width) + 2 * padding;
        int outHeight = (int) Math.round(height) + 2 * padding;

        // These targets are in the same order as orderCorners' output, so each source corner maps
        // to its counterpart. Any other order would rotate or mirror the card.
        MatOfPoint2f target = new MatOfPoint2f(
                new Point(padding, padding),
                new Point(padding + width, padding),
                new Point(padding + width, padding + height),
                new Point(padding, padding + height));
        Mat transform = Imgproc.getPerspectiveTransform(new MatOfPoint2f(corners), target);
        Mat source = RectFinder.bitmapToMat(bitmap);
        Mat warped = new Mat();
        // Pixels that map from outside the card fill the padding band around it.
        Imgproc.warpPerspective(source, warped, transform, new Size(outWidth, outHeight));

        // matToBitmap needs a bitmap of the same size as the Mat, which outWidth by outHeight
        // matches.
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(warped, result);
        // The Mats hold native memory, which is freed here rather than left to the garbage
        // collector.
        source.release();
        warped.release();
        transform.release();
        return result;
    }

    /**
     * Orders the four corners top-left, top-right, bottom-right, bottom-left: clockwise around
     * their centre (y grows downwards), starting at the one with the smallest x + y.
     */
    private static Point[] orderCorners(Point[] points) {
        double cx = 0;
        double cy = 0;
        for (Point p : points) {
            cx += p.x / points.length;
            cy += p.y / points.length;
        }
        final double centerX = cx;
        final double centerY = cy;
        // With y growing downwards, increasing atan2 runs clockwise on screen. Example: corners
        // (10,10), (110,12), (108,80), (8,78) with centre about (59,45) sort in exactly that
        // order.
        Arrays.sort(points, Comparator.comparingDouble(p -> Math.atan2(p.y - centerY, p.x - centerX)));
        // Rotates the sorted ring so the corner with the smallest x + y comes first; in the
        // example that is (10,10), with sum 20.
        int first = 0;
        for (int i = 1; i < points.length; i++) {
            if (points[i].x + points[i].y < points[first].x + points[first].y) {
                first = i;
            }
        }
        Point[] ordered = new Point[4];
        for (int i = 0; i < 4; i++) {
            // The modulo 4 assumes exactly four corners.
            ordered[i] = points[(first + i) % 4];
        }
        return ordered;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
