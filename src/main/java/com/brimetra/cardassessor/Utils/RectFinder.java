/*
 * Finds the largest convex four-cornered polygon in an OpenCV image. findRectangle resizes the
 * image so its longer side is 600 pixels and hands it to findRectangles. It then sorts the
 * candidates by area and scales the biggest one back to the input's coordinates. findRectangles
 * turns each of the first three channels into five binary images (one edge map, four thresholds)
 * and keeps every contour that isRectangle accepts, judged against the constructor's area ratios.
 * bitmapToMat converts an Android Bitmap into a Mat for this pipeline.
 */
package com.brimetra.cardassessor.Utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class RectFinder {

    private final static String DEBUG_TAG = "RectFinder";

    /**
     * Upper Canny threshold, used with a lower threshold of 0 in the first pass of each channel.
     */
    private static final int CANNY_THRESHOLD = 50;
    /**
     * Target length in pixels of the longer side; smaller inputs are enlarged, e.g. 300x200
     * becomes 600x400.
     */
    private static final double DOWNSCALE_IMAGE_SIZE = 600;
    /**
     * Passes per channel: pass 0 is Canny, and passes 1 to 4 are fixed binary thresholds.
     */
    private static final int N = 5;

    /**
     * Area is recomputed on every comparison; Collections.sort is stable, so equal areas keep the
     * order they were found in.
     */
    private static Comparator<MatOfPoint2f> AreaDescendingComparator =
            new Comparator<MatOfPoint2f>() {
                @Override
                public int compare(MatOfPoint2f s1, MatOfPoint2f s2) {
                    double a1 = Imgproc.contourArea(s1);
                    double a2 = Imgproc.contourArea(s2);
                    // Larger area sorts first.
                    return Double.compare(a2, a1);
                }
            };

    /**
     * Fractions of the pixel count of the image searched, not of the original; e.g. 0.2 on a
     * 600x400 image rejects polygons under 48000 square pixels.
     */
    private double areaLowerThresholdRatio;
    private double areaUpperThresholdRatio;

    public RectFinder(double areaLowerThresholdRatio, double areaUpperThresholdRatio) {
        this.areaLowerThresholdRatio = areaLowerThresholdRatio;
        this.areaUpperThresholdRatio = areaUpperThresholdRatio;
    }

    /**
     * Returns null when nothing qualifies; otherwise the corners are in src pixel coordinates.
     * Example: a 1200x800 input gives resizeScale 0.5, is searched at 600x400, and the winning
     * corners are scaled by 1/0.5 = 2.
     */
    public MatOfPoint2f findRectangle(Mat src) {
        double resizeScale;
        if (src.width() > src.height()) {
            resizeScale = DOWNSCALE_IMAGE_SIZE / src.width();
        } else {
            resizeScale = DOWNSCALE_IMAGE_SIZE / src.height();
        }

        Size downscaledSize = new Size(src.width() * resizeScale, src.height() * resizeScale);
        Log.d(DEBUG_TAG, "Before downscaling: " + src.size());
        Mat downscaledMat = new Mat(downscaledSize, src.type());
        Log.d(DEBUG_TAG, "After downscaling: " + downscaledMat.size());
        Imgproc.resize(src, downscaledMat, downscaledSize);

        List<MatOfPoint2f> rectangles = findRectangles(downscaledMat);
        downscaledMat.release();
        Log.d(DEBUG_TAG, rectangles.size() + " rectangles found.");
        if (rectangles.size() == 0) {
            Log.d(DEBUG_TAG, "No rectangles found.");
            return null;
        }

        Collections.sort(rectangles, AreaDescendingComparator);
        Log.d(DEBUG_TAG, "Sorted rectangles.");
        MatOfPoint2f largestRectangle = rectangles.get(0);
        Log.e("size", "" + rectangles.size());
        Log.d(DEBUG_TAG, "Before scaling up: " + GeomUtils.pointsToString(largestRectangle));
        MatOfPoint2f scaledRectangle = GeomUtils.scaleRectangle(largestRectangle,
                1.0 / resizeScale);
        Log.d(DEBUG_TAG, "After scaling up: " + GeomUtils.pointsToString(scaledRectangle));
        return scaledRectangle;
    }

    public List<MatOfPoint2f> findRectangles(Mat src) {
        Mat blurred = new Mat();
        // A median blur with aperture 9 smooths fine texture and noise before edge and threshold
        // passes.
        Imgproc.medianBlur(src, blurred, 9);

        Mat gray0 = new Mat(blurred.size(), CvType.CV_8U), gray;
        Mat currImage = new Mat();

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        List<MatOfPoint2f> rectangles = new ArrayList<MatOfPoint2f>();

        List<Mat> sources = new ArrayList<>();
        sources.add(blurred);
        List<Mat> destinations = new ArrayList<Mat>();
        destinations.add(gray0);

        // Pixel count of the image being searched; it is the base for the area ratios in
        // isRectangle.
        int size =(src.rows()*src.cols());
        Log.e("srcArea", size+"  ");

        // src needs at least three channels; the {c, 0} mapping copies channel c into the single
        // channel of gray0.
        for (int c = 0; c < 3; c++) {
            int ch[] = {c, 0};
            MatOfInt fromTo = new MatOfInt(ch);

            Core.mixChannels(sources, destinations, fromTo);

            gray = gray0;
            for (int l = 0; l < N; l++) {
                if (l == 0) {
                    // Pass 0 uses Canny edges, dilated with a 3x3 kernel to join small gaps
                    // between edge segments.
                    Imgproc.Canny(gray, currImage, 0, CANNY_THRESHOLD);
                    Imgproc.dilate(currImage, currImage, Mat.ones(new Size(3, 3), CvType.CV_8U));
                } else {
                    // Integer threshold (l+1)*255/N gives 102, 153, 204 and 255 for l = 1 to 4;
                    // pixels above it become 255.
                    Imgproc.threshold(gray, currImage, (l + 1) * 255 / N, 255, Imgproc.THRESH_BINARY);
                }

                // RETR_LIST returns every contour without hierarchy, so nested outlines are
                // candidates too.
                Imgproc.findContours(currImage, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

                for (MatOfPoint cnt : contours) {
                    MatOfPoint2f curve = GeomUtils.toMatOfPointFloat(cnt);

                    // Tolerance is 2% of the closed perimeter, e.g. 20 pixels for a 1000-pixel
                    // outline.
                    double epsilon = Imgproc.arcLength(curve, true) * 0.02;

                    MatOfPoint2f approxCurve = new MatOfPoint2f();
                    Imgproc.approxPolyDP(curve, approxCurve, epsilon, true);

                    // One outline can pass on several channels and passes, so the list may hold
                    // near-duplicates; findRectangle keeps only the largest.
                    if (isRectangle(approxCurve,size)) {
                        rectangles.add(approxCurve);

                    }
                }
            }
        }
        blurred.release();
        gray0.release();
        currImage.release();

        return rectangles;
    }

    /**
     * Accepts only polygons with exactly four vertices, an absolute area within the ratio bounds
     * of srcArea, a convex outline, and corner values below 0.3.
     */
    private boolean isRectangle(MatOfPoint2f polygon, int srcArea) {
        MatOfPoint polygonInt = GeomUtils.toMatOfPointInt(polygon);
        int nVertices = polygon.rows();
        if (nVertices != 4) {
            return false;
        }
        double area = Math.abs(Imgproc.contourArea(polygon));
        if(area < (this.areaLowerThresholdRatio* srcArea) || area > (srcArea*this.areaUpperThresholdRatio)){
            return false;
        }
        if (!Imgproc.isContourConvex(polygonInt)) {
            return false;
        }

        double maxCosine = 0;

        Point[] approxPoints = polygon.toArray();

        // i runs from 2 to 4, giving the point triples (2,0,1), (3,1,2) and (0,2,3); the largest
        // absolute value GeomUtils.angle returns over them must stay under 0.3.
        for (int i = 2; i < nVertices + 1; i++) {
            double cosine = Math.abs(GeomUtils.angle(approxPoints[i % nVertices], approxPoints[i - 2], approxPoints[i - 1]));
            maxCosine = Math.max(cosine, maxCosine);
        }

        if (maxCosine >= 0.3) {
            return false;
        }

        return true;
    }

    /**
     * The mutable ARGB_8888 copy is made because Utils.bitmapToMat accepts only ARGB_8888 or
     * RGB_565 bitmaps. It fills mat as a four-channel RGBA image, which gives findRectangles the
     * three channels it reads.
     */
    public static Mat bitmapToMat(Bitmap bitmap) {
        Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8U, new Scalar(4));
        Bitmap bmp32 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Utils.bitmapToMat(bmp32, mat);
        return mat;
    }
}
