package com.google.android.pano;

public final class R {
    /**
     * Animation resource IDs, passed to calls such as AnimationUtils.loadAnimation or
     * overridePendingTransition.
     */
    public static final class anim {
        public static final int fade_out = 2130968578;
        public static final int fragment_slide_left_in = 2130968579;
        public static final int fragment_slide_left_out = 2130968581;
        public static final int fragment_slide_right_in = 2130968583;
        public static final int fragment_slide_right_out = 2130968585;
        public static final int hard_cut_in = 2130968587;
    }

    /**
     * Color resource IDs, turned into a color value through Resources at runtime.
     */
    public static final class color {
        public static final int dialog_activity_background = 2131230742;
        public static final int text_primary_color_half_alpha = 2131230737;
        public static final int touch_indicator_active = 2131230761;
        public static final int touch_indicator_inactive = 2131230762;
    }

    /**
     * Dimension resource IDs. Each field is a lookup key, not a size. Read the value through
     * Resources, for example getDimensionPixelSize, which scales it to the display density. Even the
     * alpha and pixels_per_mm entries below hold keys, so doing arithmetic on these ints directly
     * gives meaningless results.
     */
    public static final class dimen {
        public static final int action_fragment_selector_min_height = 2131361956;
        public static final int cursor_touch_size = 2131361992;
        public static final int cursor_web_view_accel_padding = 2131361991;
        public static final int cursor_web_view_bounce_rate = 2131361990;
        public static final int cursor_web_view_draw_margin = 2131361989;
        public static final int cursor_web_view_scroll_margin = 2131361988;
        public static final int key_circle_size = 2131361987;
        public static final int list_item_disabled_chevron_background_alpha = 2131361909;
        public static final int list_item_disabled_description_text_alpha = 2131361908;
        public static final int list_item_disabled_title_text_alpha = 2131361907;
        public static final int list_item_selected_chevron_background_alpha = 2131361903;
        public static final int list_item_selected_description_text_alpha = 2131361902;
        public static final int list_item_selected_title_text_alpha = 2131361901;
        public static final int list_item_unselected_description_text_alpha = 2131361905;
        public static final int list_item_unselected_text_alpha = 2131361904;
        public static final int list_item_vertical_padding = 2131361922;
        public static final int pixels_per_mm = 2131361993;
        public static final int playback_rate_text_padding = 2131361985;
        public static final int playback_rate_text_size = 2131361984;
    }

    /**
     * Drawable resource IDs. Code and layouts that name the same image share one value here. Load them
     * through Resources or ImageView.setImageResource rather than treating the int as data.
     */
    public static final class drawable {
        public static final int ic_playback_fwd = 2130837592;
        public static final int ic_playback_pause = 2130837594;
        public static final int ic_playback_play = 2130837595;
        public static final int ic_playback_replay = 2130837597;
        public static final int ic_playback_rwd = 2130837598;
        public static final int ic_playback_scrub_fwd = 2130837599;
        public static final int ic_playback_scrub_rwd = 2130837600;
        public static final int ic_playback_scrubber_line = 2130837601;
        public static final int ic_playback_scrubber_line_reverse = 2130837602;
        public static final int pano_default_contact_picture = 2130837620;
    }

    /**
     * View and tag IDs for findViewById and setTag(int, Object). findViewById returns null when the
     * current view tree has no view with that ID. These are static final constants, so javac copies
     * their values into calling classes. Changing a value here does not update classes already
     * compiled against the old one.
     */
    public static final class id {
        public static final int ScrollAdapterViewChild = 2131689472;
        public static final int ShadowView = 2131689474;
        public static final int action_checkmark = 2131689558;
        public static final int action_description = 2131689565;
        public static final int action_fragment = 2131689602;
        public static final int action_icon = 2131689559;
        public static final int action_next_chevron = 2131689561;
        public static final int action_next_chevron_background = 2131689560;
        public static final int action_title = 2131689563;
        public static final int action_title_sectionheader = 2131689564;
        public static final int album = 2131689528;
        public static final int art = 2131689526;
        public static final int artist = 2131689527;
        public static final int breadcrumb = 2131689515;
        public static final int circle = 2131689546;
        public static final int content_fragment = 2131689603;
        public static final int controller_duration = 2131689517;
        public static final int controller_ffw = 2131689525;
        public static final int controller_next = 2131689524;
        public static final int controller_playpause = 2131689523;
        public static final int controller_prev = 2131689522;
        public static final int controller_rw = 2131689521;
        public static final int controller_seekBar = 2131689518;
        public static final int controller_time = 2131689519;
        public static final int description = 2131689501;
        public static final int dialog_fragment = 2131689534;
        public static final int icon = 2131689513;
        public static final int imageDownloadTask = 2131689473;
        public static final int keys = 2131689545;
        public static final int list = 2131689557;
        public static final int progressbar = 2131689569;
        public static final int progressbar_layout = 2131689566;
        public static final int selector = 2131689556;
        public static final int shadow_layout = 2131689512;
        public static final int title = 2131689514;
    }

    /**
     * Integer resource IDs. Read the actual numbers with Resources.getInteger.
     */
    public static final class integer {
        public static final int action_description_min_lines = 2131296284;
        public static final int action_title_max_lines = 2131296283;
        public static final int action_title_min_lines = 2131296282;
        public static final int dialog_animation_duration = 2131296281;
    }

    /**
     * Layout resource IDs, passed to LayoutInflater.inflate or setContentView to build a view tree.
     */
    public static final class layout {
        public static final int content_fragment = 2130903045;
        public static final int default_controller_view = 2130903046;
        public static final int default_metadata_view = 2130903047;
        public static final int dialog_container = 2130903049;
        public static final int keyboard_keys_layout = 2130903054;
        public static final int settings_list = 2130903063;
        public static final int settings_list_item = 2130903064;
        public static final int two_pane_dialog_frame = 2130903090;
    }

    /**
     * Attribute arrays for custom views. Pass an array to obtainStyledAttributes. The returned
     * TypedArray holds one value per array entry, in the same order. Because each array is final only
     * as a reference, its elements can still be overwritten, and every later reader would see the
     * change.
     */
    public static final class styleable {
        /**
         * Arrays with no index constants, like this one, are read by position. Its single entry sits
         * at index 0.
         */
        public static final int[] AutoScaleImageView = { 2130772004 };
        public static final int[] ConstrainedLinearLayout = { 2130772005, 2130772006 };
        /**
         * Each index constant is a position in the array that follows it. Here defaultShadow = 0 reads
         * the first entry and drawableBottom = 1 the second. Reordering the array without updating the
         * constants reads the wrong attribute.
         */
        public static final int FrameLayoutWithShadows_defaultShadow = 0;
        public static final int FrameLayoutWithShadows_drawableBottom = 1;
        public static final int[] FrameLayoutWithShadows = { 2130772007, 2130772008 };
        public static final int[] InlineKeyboard = { 2130772009, 2130772010 };
        /**
         * These indices do not follow field order. For example, playIcon = 12 reads the thirteenth
         * entry of PlaybackControllerView, and ffwRwActiveAlpha = 16 the seventeenth.
         */
        public static final int PlaybackControllerView_allowFastForward = 0;
        public static final int PlaybackControllerView_allowNext = 1;
        public static final int PlaybackControllerView_allowPause = 2;
        public static final int PlaybackControllerView_allowPlay = 3;
        public static final int PlaybackControllerView_allowPrevious = 4;
        public static final int PlaybackControllerView_allowRewind = 5;
        public static final int PlaybackControllerView_fastforwardIcon = 8;
        public static final int PlaybackControllerView_fastforwardStretchIcon = 10;
        public static final int PlaybackControllerView_ffwRwActiveAlpha = 16;
        public static final int PlaybackControllerView_ffwRwAlpha = 15;
        public static final int PlaybackControllerView_nextIcon = 6;
        public static final int PlaybackControllerView_pauseIcon = 13;
        public static final int PlaybackControllerView_playIcon = 12;
        public static final int PlaybackControllerView_prevIcon = 7;
        public static final int PlaybackControllerView_retryIcon = 14;
        public static final int PlaybackControllerView_rewindIcon = 9;
        public static final int PlaybackControllerView_rewindStretchIcon = 11;
        /**
         * Entries are kept in ascending order. The index constants above point into this array by
         * position, so inserting an entry shifts every later index.
         */
        public static final int[] PlaybackControllerView = { 2130772011, 2130772012, 2130772013, 2130772014, 2130772015,
                2130772016, 2130772017, 2130772018, 2130772019, 2130772020, 2130772021, 2130772022, 2130772023,
                2130772024, 2130772025, 2130772026, 2130772027, 2130772028 };
        public static final int[] PlaybackOverlay = { 2130772037, 2130772038, 2130772039, 2130772040 };
        public static final int[] RefcountImageView = { 2130772041 };
        /**
         * Index 0 is orientation and index 27 is trackpadNavigationTiltEnabled, matching the first and
         * last entries of the ScrollAdapterView array.
         */
        public static final int ScrollAdapterView_dragOperationMode = 11;
        public static final int ScrollAdapterView_expandedItemInAnim = 21;
        public static final int ScrollAdapterView_expandedItemOutAnim = 22;
        public static final int ScrollAdapterView_flingOperationMode = 10;
        public static final int ScrollAdapterView_gridSetting = 2;
        public static final int ScrollAdapterView_highItemTransform = 20;
        public static final int ScrollAdapterView_lerperDivisor = 13;
        public static final int ScrollAdapterView_lowItemTransform = 19;
        public static final int ScrollAdapterView_navigateInAnimationAllowed = 25;
        public static final int ScrollAdapterView_navigateOutAllowed = 23;
        public static final int ScrollAdapterView_navigateOutOfOffAxisAllowed = 24;
        public static final int ScrollAdapterView_orientation = 0;
        public static final int ScrollAdapterView_scrollCenterDrawable = 12;
        public static final int ScrollAdapterView_scrollCenterOffset = 7;
        public static final int ScrollAdapterView_scrollCenterOffsetPercent = 8;
        public static final int ScrollAdapterView_scrollCenterStrategy = 6;
        public static final int ScrollAdapterView_scrollItemAlign = 9;
        public static final int ScrollAdapterView_selectedSize = 4;
        public static final int ScrollAdapterView_selectedTakesMoreSpace = 5;
        public static final int ScrollAdapterView_space = 3;
        public static final int ScrollAdapterView_trackpadLockAxis = 18;
        public static final int ScrollAdapterView_trackpadNavigationEnabled = 26;
        public static final int ScrollAdapterView_trackpadNavigationTiltEnabled = 27;
        public static final int ScrollAdapterView_trackpadOvershootProtection = 17;
        public static final int ScrollAdapterView_trackpadSensitivityX = 15;
        public static final int ScrollAdapterView_trackpadSensitivityY = 16;
        public static final int ScrollAdapterView_trackpadThreshold = 14;
        public static final int[] ScrollAdapterView = { 2130771976, 2130771977, 2130771978, 2130771979, 2130771980,
                2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988,
                2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996,
                2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003 };
        /**
         * seekAlpha = 0 and inactiveScale = 7 span all eight entries of SeekButton.
         */
        public static final int SeekButton_inactiveScale = 7;
        public static final int SeekButton_seekActiveAlpha = 1;
        public static final int SeekButton_seekAlpha = 0;
        public static final int SeekButton_seekDirection = 6;
        public static final int SeekButton_seekIcon = 2;
        public static final int SeekButton_seekStretchIcon = 3;
        public static final int SeekButton_seekTextColor = 4;
        public static final int SeekButton_seekTextSize = 5;
        public static final int[] SeekButton = { 2130772029, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034,
                2130772035, 2130772036 };
        public static final int[] SteppedProgressBar = { 2130771972, 2130771973, 2130771974, 2130771975 };
        /**
         * Six entries, read at indices 0 through 5 in the order listed.
         */
        public static final int[] TextAppearanceAlias = { 16842901, 16842902, 16842903, 16842904, 16843660, 16843692 };
    }
}
