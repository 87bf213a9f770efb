package com.google.android.pano;

/**
 * Color resource IDs, turned into a color value through Resources at runtime.
 */
public final class R$color {
    public static final int dialog_activity_background = 2131230742;
    public static final int text_primary_color_half_alpha = 2131230737;
    public static final int touch_indicator_active = 2131230761;
    public static final int touch_indicator_inactive = 2131230762;
}
