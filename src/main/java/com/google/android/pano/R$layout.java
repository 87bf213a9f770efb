package com.google.android.pano;

/**
 * Layout resource IDs, passed to LayoutInflater.inflate or setContentView to build a view tree.
 */
public final class R$layout {
    public static final int content_fragment = 2130903045;
    public static final int default_controller_view = 2130903046;
    public static final int default_metadata_view = 2130903047;
    public static final int dialog_container = 2130903049;
    public static final int keyboard_keys_layout = 2130903054;
    public static final int settings_list = 2130903063;
    public static final int settings_list_item = 2130903064;
    public static final int two_pane_dialog_frame = 2130903090;
}
