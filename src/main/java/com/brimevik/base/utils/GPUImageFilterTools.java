package com.brimevik.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import jp.co.cyberagent.android.gpuimage.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Makes the green screen's GPUImage filters.
 */
public class GPUImageFilterTools {

    public enum FilterType {
        BLEND_CHROMA_KEY
    }

    /**
     * The chroma-key blend keys out the colour in the middle of the stored hue range and puts a
     * transparent picture there, so the background under the surface shows through. The range's
     * width sets the threshold: saturated colours lie about 0.5 from grey in the filter's CbCr
     * plane, so a hue half the width away from the middle is sin(width / 4) from the key colour.
     */
    public static GPUImageFilter createFilterForType(Context context, FilterType type) {
        float minHue = Float.parseFloat(AppSettings.getStringSettingAttributeDef("min_hue", "90"));
        float maxHue = Float.parseFloat(AppSettings.getStringSettingAttributeDef("max_hue", "180"));
        // The key colour is the range's middle hue at full saturation and value. The defaults 90
        // and 180 give hue 135.
        int key = Color.HSVToColor(new float[] {(minHue + maxHue) / 2, 1, 1});
        GPUImageChromaKeyBlendFilter filter = new GPUImageChromaKeyBlendFilter();
        filter.setColorToReplace(Color.red(key) / 255f, Color.green(key) / 255f, Color.blue(key) / 255f);
        // The default width of 90 gives sin(22.5°), about 0.383. A wider range keys more.
        filter.setThresholdSensitivity((float) Math.sin(Math.toRadians((maxHue - minHue) / 4)));
        // A new ARGB_8888 bitmap starts fully transparent, which is what shows through the keyed
        // area.
        filter.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        return filter;
    }

    /** Holds the filter that the green screen's controls adjust. */
    public static class FilterAdjuster {
        private final GPUImageFilter mFilter;

        public FilterAdjuster(GPUImageFilter filter) {
            mFilter = filter;
        }
    }
}
