/*
 * Converts between dp and pixels using the activity's display density, and works out the physical
 * screen diagonal in inches. getScreenInch measures once and caches the diagonal, width and height
 * in fields. getScreenWidth and getScreenHeight return 0 until getScreenInch has run.
 */
package com.peldatix;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * 用来获取 Android 手机屏幕信息以及像素和 dp之间的转换
 */
public class ScreenInfo {

    private Activity context;
    private double screenInch;
    private  int screenWidth;
    private int screenHeight;

    public ScreenInfo(Activity context){
        this.context = context;
        screenInch = 0;
    }

    /**
     * The product is truncated, not rounded: 10 dp at density 2.75 gives 27.5 and returns 27.
     */
    public int convertDpToPixel(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public int convertPixelToDp(int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density);
    }

    public static double formatDouble(double d, int digits) {
        BigDecimal decimal = new BigDecimal(d);
        BigDecimal result = decimal.setScale(digits, BigDecimal.ROUND_HALF_UP);
        return result.doubleValue();
    }

    /**
     * 获取Android手机屏幕尺寸（英寸），并记录屏幕的宽和高
     */
    public double getScreenInch() {
        // 0 doubles as the not-yet-measured marker, so a result of 0, with both sizes unreadable,
        // is measured again on the next call.
        if (this.screenInch != 0)
            return this.screenInch;

        WindowManager wm = context.getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int width = 0;
        int height = 0;
        float x = 0, y = 0;//分别存储宽和高英寸数的平方
        double screenInch = 0;//屏幕尺寸
        // API 17 and later use the full display size, and 14 to 16 call getRawWidth and
        // getRawHeight by reflection, leaving width and height at 0 if that fails. Older levels
        // use the metrics size.
        if (Build.VERSION.SDK_INT >= 17) {
            Point realSize = new Point();
            display.getRealSize(realSize);
            width = realSize.x;
            height = realSize.y;
            x = (width / dm.xdpi) * (width / dm.xdpi);   //X英寸数的平方
            y = (height / dm.ydpi) * (height / dm.ydpi);   //Y英寸数的平方
        } else if (Build.VERSION.SDK_INT < 17 && Build.VERSION.SDK_INT >= 14) {
            try {
                Method mGetRawWidth = Display.class.getMethod("getRawWidth");
                Method mGetRawHeight = Display.class.getMethod("getRawHeight");
                width = (Integer) mGetRawWidth.invoke(display);
                height = (Integer) mGetRawHeight.invoke(display);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            x = (width / dm.xdpi) * (width / dm.xdpi);   //X英寸数的平方
            y = (height / dm.ydpi) * (height / dm.ydpi);   //Y英寸数的平方
        } else {
            width = screenWidth;
            height = screenHeight;
            x = (width / dm.xdpi) * (width / dm.xdpi);   //X英寸数的平方
            y = (height / dm.ydpi) * (height / dm.ydpi);   //Y英寸数的平方
        }
        // Example: 1080 by 1920 pixels at 401 dpi on both axes gives about 2.693 and 4.788 inches,
        // whose squares sum to 30.18; the root 5.4935 is stored as 5.5.
        screenInch = formatDouble(Math.sqrt(x + y), 1);//屏幕尺寸

        this.screenInch = screenInch;
        // The stored sizes are the ones chosen above, not dm.widthPixels; the locals screenWidth
        // and screenHeight hide the fields of the same name.
        this.screenHeight = height;
        this.screenWidth = width;
        return screenInch;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
