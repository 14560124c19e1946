/*
 * Static helpers for navigation, image loading, file handling, bitmap checks, text styling and
 * date conversion. Every Glide load here runs its URL through getApiUrl first, so setting api.base
 * reroutes all of them at once. Session data lives in PrefStore: getUserInfo parses the stored
 * user JSON, and openWelcomeActivity blanks the token keys before restarting the task. Date
 * helpers parse server strings as UTC, and the two offset converters shift by the device zone in
 * opposite directions.
 */
package com.brimetra.cardassessor.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;

import com.brimetra.cardassessor.Activities.CreateProfileActivity;
import com.brimetra.cardassessor.Activities.HomeActivity;
import com.brimetra.cardassessor.Activities.WelcomeActivity;
import com.brimetra.cardassessor.BrimeTraApplication;
import com.brimetra.cardassessor.Fragments.ImageScannerFragment;
import com.brimetra.cardassessor.Model.ResponseModel.UserResponseInfo;
import com.brimetra.cardassessor.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CommonUtils {

    /**
     * With the system property api.base set (e.g. http://127.0.0.1:8080), https://HOST/PATH is
     * sent to api.base/HOST/PATH; without it the URL stays as written.
     */
    public static String getApiUrl(String url) {
        String base = System.getProperty("api.base");
        return base == null || url == null || !url.startsWith("https://") ? url : base + "/" + url.substring(8);
    }

    public static UserResponseInfo getUserInfo() {
        // If nothing is stored and the lookup yields null or an empty string, Gson returns null,
        // so callers must handle a missing user.
        String userInfo = PrefStore.getInstance(BrimeTraApplication.getAppContext()).getStringData("USER_ID_KEY");
        return new Gson().fromJson(userInfo, UserResponseInfo.class);
    }

    public static byte[] readBytesFromFile(String filePath) {
        // Reads the whole file into memory; an IOException is printed and null is returned instead
        // of thrown.
        try {
            return Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final String TAG = CommonUtils.class.getSimpleName();
    /**
     * The Z is a quoted literal, not a zone pattern, which is why getTimestamp sets the UTC zone
     * itself.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    // A bitmap whose mean luminance (0-255) is below this counts as dark.
    private static final int DARK_LUMINANCE_THRESHOLD = 50;
    // Numeric grades from this value up are coloured green, lower ones red.
    private static final double GOOD_GRADE = 7;

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Ends the session on this device (tokens and sign-up type) and opens the welcome screen.
     */
    public static void openWelcomeActivity(Activity activity) {
        // The three keys are set to empty values rather than removed; USER_ID_KEY, read by
        // getUserInfo, is not touched here.
        for (String key : new String[]{"AUTH_TOKEN_KEY", "REFRESH_TOKEN_KEY", "SIGN_UP_TYPE_KEY"}) {
            PrefStore.getInstance(activity).setStringData(key, "");
        }
        openAsNewTask(activity, WelcomeActivity.class);
    }

    public static void openHomeActivity(Activity activity) {
        openAsNewTask(activity, HomeActivity.class);
    }

    public static void openCreateProfileActivity(Activity activity) {
        openAsNewTask(activity, CreateProfileActivity.class);
    }

    private static void openAsNewTask(Activity activity, Class<? extends Activity> target) {
        Intent intent = new Intent(activity, target);
        // CLEAR_TASK only takes effect with NEW_TASK; together they drop every activity in the
        // task, so Back cannot return to earlier screens, and finish() then ends the caller too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void openWebsite(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareLinkViaIntent(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void loadImage(Context context, ImageView imageView, String url) {
        // One grey ColorDrawable serves as both placeholder and error image, so a failed load
        // looks the same as one still in progress.
        Drawable placeholder = new ColorDrawable(ContextCompat.getColor(context, R.color.light_gray1));
        Glide.with(context).load(getApiUrl(url)).placeholder(placeholder).error(placeholder).into(imageView);
    }

    public static void loadImage(Context context, ImageView imageView, String url, int width, int height) {
        Drawable placeholder = new ColorDrawable(ContextCompat.getColor(context, R.color.light_gray1));
        // override fixes the decoded size in pixels, e.g. 200 by 300, whatever the ImageView's own
        // size.
        Glide.with(context).load(getApiUrl(url)).override(width, height).placeholder(placeholder).error(placeholder)
                .into(imageView);
    }

    public static void loadImageWithoutPlaceholder(Context context, ImageView imageView, String url) {
        Glide.with(context).load(getApiUrl(url)).into(imageView);
    }

    public static void loadImageWithoutPlaceholder(Context context, ImageView imageView, String url,
                                                   final ImageScannerFragment.ImageLoadListener listener) {
        // Both callbacks return false, so Glide still does its usual handling of the target; the
        // listener is only notified, and must be non-null since it is called without a check.
        Glide.with(context).load(getApiUrl(url)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                listener.onError();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                                           boolean isFirstResource) {
                listener.onSuccess();
                return false;
            }
        }).into(imageView);
    }

    /**
     * Returns null when the image cannot be read.
     */
    public static Bitmap grabImage(Context context, Uri uri) {
        // The stream is closed by try-with-resources; any failure yields null, and a null stream
        // from the resolver also makes decodeStream return null.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The EXIF rotation of the image file in degrees; 0 when there is none or it cannot be read.
     */
    public static int getImageOrientation(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL, and flipped or transposed values also
            // fall to 0, so only the three plain rotations are reported.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Scales down, keeping the aspect ratio, so the longer side is at most maxSize. A bitmap that
     * already fits is returned as it is.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, float maxSize) {
        // width and height come from the caller, not the bitmap, and the longer one decides; e.g.
        // 4000 by 3000 with maxSize 1000 gives scale 0.25 and a 1000 by 750 result.
        if (Math.max(width, height) <= maxSize) {
            return bitmap;
        }
        float scale = maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
    }

    public static void saveFileToSdCard(File file, Bitmap bitmap) {
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 100 replaces any existing file; an IOException is printed, not
            // thrown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the temporary pictures (.jpg) and videos (.mp4) the app keeps in its files directory.
     */
    public static void deleteFiles(Context context) {
        // listFiles gives null when the directory cannot be listed, and then nothing is deleted.
        File[] files = context.getFilesDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // Only top-level files are checked and suffixes match case-sensitively, so a ".JPG"
            // file stays; the log line runs only when delete succeeds.
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".mp4")) && file.delete()) {
                Log.d(TAG, "Deleted " + name);
            }
        }
    }

    public static void copyInputStreamToFile(InputStream inputStream, File file) {
        // The caller's stream is declared in the try header so it is closed along with the output,
        // even on failure; it cannot be read again afterwards.
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The video's length in whole seconds; 0 when the file has no duration.
     */
    public static long getVideoDuration(Context context, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(file));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // toSeconds truncates, e.g. a 90500 ms video gives 90; a setDataSource failure
            // propagates, while release still runs in the finally block.
            return duration == null ? 0 : TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(duration));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isDarkBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // A long sum avoids overflow: 12 million pixels at up to 255 each exceeds the int range.
        long sum = 0;
        for (int p : pixels) {
            // Luma with 0.299, 0.587 and 0.114 weights in integer per-mille form, truncated per
            // pixel; e.g. pure red gives 299 * 255 / 1000 = 76, above the threshold.
            sum += (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
        }
        // The mean is integer division too, so a mean of 49.9 counts as 49 and is dark.
        return sum / pixels.length < DARK_LUMINANCE_THRESHOLD;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused the decor view supplies the window token, so the call still has
            // a token to pass.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(int dp) {
        // System display metrics need no Context; e.g. 8 dp at density 2.75 rounds to 22 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float pxToDp(Context context, float px) {
        // Reads the given context's metrics and does not round; e.g. 22 px at density 2.75 is 8.0
        // dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidthInPxs(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightInPxs(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The view's bounds in screen coordinates.
     */
    public static Rect locateView(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // e.g. a 100 by 50 view whose top-left is at (20, 300) gives Rect(20, 300, 120, 350).
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Green for a good numeric grade, red for a low one, dark grey when the grade is not a number
     * (e.g. "NA").
     */
    public static int getColorAsPerGrade(Context context, String grade) {
        try {
            double value = Double.parseDouble(grade);
            // e.g. "7" and "9.5" give green, "6.9" red; a null grade throws NullPointerException,
            // which this catch does not handle.
            return ContextCompat.getColor(context, value >= GOOD_GRADE ? R.color.green5 : R.color.red3);
        } catch (NumberFormatException e) {
            return ContextCompat.getColor(context, R.color.dark_grey);
        }
    }

    /**
     * Underlines and colours text[start, end).
     */
    public static SpannableStringBuilder constructSpannableUnderlineFontString(Context context, String text, int start,
                                                                               int end, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // start and end must lie within text or setSpan throws; EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge unstyled.
        builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Makes text[start, end) bold and coloured.
     */
    public static SpannableStringBuilder constructSpannableMultiColorBoldFontString(String text, int start, int end,
                                                                                    int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static void setTypeFace(Context context, TextView textView, int fontRes) {
        textView.setTypeface(ResourcesCompat.getFont(context, fontRes));
    }

    public static boolean isEmailValid(String email) {
        // The platform pattern must match the whole string; a null email throws rather than
        // returning false.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static double roundTwoDecimals(double value) {
        // Math.round works on the value times 100, e.g. 2.346 becomes 234.6, rounds to 235 and
        // gives 2.35.
        return Math.round(value * 100) / 100.0;
    }

    /**
     * Parses a server date ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", UTC). Returns 0 when it cannot.
     */
    public static long getTimestamp(String date) {
        return getTimestamp(date, SERVER_DATE_FORMAT);
    }

    /**
     * Parses date as UTC with the given pattern. Returns 0 when it cannot.
     */
    public static long getTimestamp(String date, String pattern) {
        // Locale.US keeps parsing independent of the device language, and a fresh formatter per
        // call shares no state between threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A parse failure and a null date both return 0, the same value as the epoch itself.
            return format.parse(date).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Whole days from time until now.
     */
    public static long getDifferentFromCurrentTime(long time) {
        // toDays truncates toward zero: 47 hours ago gives 1, and a time 25 hours ahead gives -1.
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - time);
    }

    public static String convertToDateFormatFromMillis(long millis, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Short name of a 0-based month, e.g. 2 gives "Mar".
     */
    public static String getMonthName(int month) {
        // A month below 0 or past the end of the returned array throws
        // ArrayIndexOutOfBoundsException.
        return new DateFormatSymbols(Locale.getDefault()).getShortMonths()[month];
    }

    /**
     * Shifts a local time by the device's UTC offset; convertUTCTimeToLocalTimestamp undoes it.
     */
    public static long convertLocaltimeToUTCTimeStamp(long localTime) {
        // The offset is looked up at the given instant, daylight saving included; e.g. at UTC+2 it
        // is 7200000 ms, so 10:00 becomes 08:00.
        return localTime - TimeZone.getDefault().getOffset(localTime);
    }

    public static long convertUTCTimeToLocalTimestamp(long utcTime) {
        // e.g. in a UTC-5 zone the offset is -18000000 ms, so 15:00 becomes 10:00.
        return utcTime + TimeZone.getDefault().getOffset(utcTime);
    }

    public static String convertUTCTimestampToLocalDateFormat(long utcTime, String format) {
        return convertToDateFormatFromMillis(convertUTCTimeToLocalTimestamp(utcTime), format);
    }
}
