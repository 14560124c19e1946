package com.brimetra.cardassessor.Utils;

import android.graphics.Bitmap;
import android.graphics.Path;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

import java.util.List;

public class OpenCVUtils {

    /**
     * A card must cover between these shares of the searched image (see RectFinder).
     */
    private static final double CARD_AREA_LOWER_RATIO = 0.2;
    private static final double CARD_AREA_UPPER_RATIO = 0.95;
    /**
     * An image whose Laplacian has a variance below this counts as blurry.
     */
    private static final double BLUR_VARIANCE_THRESHOLD = 100;

    /**
     * The card's four corners in bitmap coordinates, or null when no card-like quadrilateral is
     * found.
     */
    public static MatOfPoint2f getPoint(Bitmap bitmap) {
        Mat mat = RectFinder.bitmapToMat(bitmap);
        MatOfPoint2f rectangle = new RectFinder(CARD_AREA_LOWER_RATIO, CARD_AREA_UPPER_RATIO).findRectangle(mat);
        mat.release();
        return rectangle;
    }

    /**
     * The rectangle with the largest area, or null for an empty list.
     */
    public static MatOfPoint2f getLargestRectangle(List<MatOfPoint2f> rectangles) {
        MatOfPoint2f largest = null;
        double largestArea = 0;
        for (MatOfPoint2f rectangle : rectangles) {
            double area = Imgproc.contourArea(rectangle);
            if (largest == null || area > largestArea) {
                largest = rectangle;
                largestArea = area;
            }
        }
        return largest;
    }

    /**
     * True when the variance of the Laplacian of the grey image is below the threshold.
     */
    public static boolean detectBlurry(Bitmap bitmap) {
        Mat rgba = RectFinder.bitmapToMat(bitmap);
        Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        Mat laplacian = new Mat();
        Imgproc.Laplacian(gray, laplacian, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stdDev = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, stdDev);
        double deviation = stdDev.toArray()[0];
        rgba.release();
        gray.release();
        laplacian.release();
        return deviation * deviation < BLUR_VARIANCE_THRESHOLD;
    }

    /**
     * The closed outline through the rectangle's points, each multiplied by scale and moved by
     * offset.
     */
    public static Path getPathFrom(MatOfPoint2f rectangle, float offset, float scale) {
        Path path = new Path();
        Point[] points = rectangle.toArray();
        for (int i = 0; i < points.length; i++) {
            float x = (float) points[i].x * scale + offset;
            float y = (float) points[i].y * scale + offset;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }
}
