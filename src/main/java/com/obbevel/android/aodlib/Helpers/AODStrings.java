/*
 * Gathers the fixed string literals the library shares as public static final constants. These
 * cover camelCase property keys for views, styles, actions, media, search, submit, share and
 * metrics, plus view type names, class names, MIME types and a few sentence-like texts. Because
 * the constants are plain Strings, two constants with the same text are equal by value and reach
 * the same entry in any map keyed by them. The class holds no state and has no methods.
 */
package com.obbevel.android.aodlib.Helpers;

/**
 * This class holds all strings used in AOD Framework as static constants
 */

public class AODStrings {
    /**
     * The value "url" is shared with menu_item_url, web_url, video_url and kaltura_video_url. All
     * five are equal strings, and changing one value separates it from the others.
     */
    public final static String image_url = "url";

    public final static String thumbnail_delegate = "delegate";
    public final static String thumbnail_url = "thumbnail";

    /* Strings related to TitleBar. */
    public final static String title_text = "title.text";
    public final static String style_title_bar_style = "barStyle";
    public final static String style_title_bar_tint_color = "barTintColor";
    /**
     * Same text as style_textview_text_color, so the title bar and text view styles use one
     * "textColor" key.
     */
    public final static String style_title_bar_text_color = "textColor";
    /**
     * Unlike the surrounding camelCase keys, this and share_view_title are plain sentences with
     * spaces and punctuation.
     */
    public final static String action_view_title = "Select an action";
    public final static String aod_bsp_auth_token = "BSPAuth";
    public final static String share_view_title = "Where do you want to share...";
    /**
     * A fragment tag only matches when the same text is used to add and to find a fragment. Using
     * these constants on both sides keeps them in step.
     */
    public final static String root_fragment_tag = "RootFragmentInActivity";
    public final static String viewpager_first_child_fragment_tag = "first_child_fragment";
    public final static String viewpager_pushed_on_child_fragment_tag = "pushed_on_child_fragment";

    /* Strings related to base view properties. */
    public final static String tool_bar = "toolbar";
    public final static String title_bar = "titlebar";
    public final static String navigation_item = "navigationItem";
    public final static String menu_item = "menuItem";
    public final static String tab_item = "tabItem";
    public final static String menu_items = "menuItems";
    /**
     * "title" is also the value of video_title.
     */
    public final static String menu_item_title = "title";
    public final static String menu_item_url = "url";
    public final static String selected_item = "selectedItem";
    /**
     * Value is the same text as the constant name's suffix, "AODLaunchScreen", in PascalCase like
     * the class-name constants near the end.
     */
    public final static String aod_launch_screen = "AODLaunchScreen";

    /* Strings related to data related properties in view properties. */
    public final static String model = "model";
    public final static String actions = "actions";
    public final static String data = "data";
    public final static String data_key = "dataKey";
    public final static String screens = "screens";
    public final static String views = "views";

    /* Array types. */
    public final static String items = "items";

    /**
     * "cells" and "items" are the two keys grouped here under array types.
     */
    public final static String cells = "cells";

    public final static String view_key = "viewKey";


    /**
     * The value "actionID" is capitalised like "modelID" and "modelFileID" below. String
     * comparison is case-sensitive, so "actionId" would not match.
     */
    public final static String actoin_id = "actionID";

    public final static String model_id = "modelID";
    public final static String model_file_id = "modelFileID";
    /**
     * "type" is also the value of action_view_action_type, so both constants name one key.
     */
    public final static String type = "type";
    public final static String style = "style";
    public final static String force_reload = "forceReload";

    /* Strings related to action properties. */
    public final static String click = "click";
    public final static String submit = "submit";
    public final static String view_action_view = "ActionView";

    /**
     * "contentId" equals media_content_id.
     */
    public final static String action_view_action_content_id = "contentId";
    public final static String action_view_action_method = "method";
    public final static String action_view_action_type = "type";
    public final static String action_key = "actionKey";
    public final static String action_view_action_name = "name";


    /* View type names. */
    public final static String view_login_layout = "AuthenticationLoginView";
    public final static String view_button = "ButtonView";
    public final static String view_navigation_view = "NavigationView";
    public final static String view_tab_view = "TabView";
    public final static String view_container_layout = "ContainerView";
    /**
     * In this group, "ConstraintLayout" and "MediaInputButton" are the only values that do not end
     * in "View".
     */
    public final static String view_constraint_layout = "ConstraintLayout";
    public final static String view_text_view = "TextView";
    public final static String view_label_view = "LabelView";
    public final static String view_list_view = "ListView";
    public final static String view_expandable_view = "ExpandableView";
    public final static String view_carousel_view = "CarouselView";
    public final static String view_video_view = "VideoView";
    public final static String view_kaltura_video_view = "KalturaVideoView";
    public final static String view_the_platform_video_view = "ThePlatformVideoView";
    public final static String view_ooyala_video_view = "OoyalaVideoView";
    public final static String view_image_view = "ImageView";
    public final static String view_search_view = "SearchView";
    public final static String view_password_view = "PasswordView";
    public final static String view_input_view = "InputView";
    public final static String view_share_view = "ShareView";
    public final static String view_browser_view = "BrowserView";
    public final static String view_web_view = "WebView";
    public final static String view_brightcove_video_view = "BrightcoveVideoView";
    public final static String view_youtube_video_view = "YouTubeVideoView";
    public final static String view_grid_layout = "GridView";
    public final static String view_stripe_card_info_view = "StripeCardView";
    public final static String view_media_input_button = "MediaInputButton";
    public final static String view_thumbnail_view = "ThumbnailView";
    public final static String view_video_playlist_overlay_view = "DraggableVideoWithPlaylistOverlayView";

    public final static String view_default = "View"; //view type is not set or set wrong value.

    /* Strings related to style sheet. */
    public final static String style_margin = "margin";
    public final static String style_padding = "padding";
    public final static String style_frame = "frame";
    /**
     * "backgroundColor" is also the value of style_textview_attributed_text_background_color.
     */
    public final static String style_background_color = "backgroundColor";
    public final static String style_background_image = "backgroundImage";
    public final static String style_border_width = "borderWidth";
    public final static String style_border_color = "borderColor";
    public final static String style_corner_radius = "cornerRadius";
    public final static String style_shadow_color = "shadowColor";
    public final static String style_shadow_offset = "shadowOffset";
    public final static String style_shadow_radius = "shadowRadius";
    public final static String style_shadow_opacity = "shadowOpacity";
    public final static String style_alpha = "alpha";

    /**
     * "font" is also the value of style_textview_attributed_text_font.
     */
    public final static String style_font = "font";
    public final static String style_textview_text_color = "textColor";
    public final static String style_textview_text_alignment = "textAlignment";
    public final static String style_textview_text_vertical_alignment = "verticalAlignment";
    /**
     * "text" is shared with textview_text.
     */
    public final static String style_textview_attributed_text = "text";
    public final static String style_textview_attributed_text_font = "font";
    public final static String style_textview_attributed_text_background_color = "backgroundColor";
    public final static String style_textview_attributed_text_foreground_color = "foregroundColor";
    public final static String style_textview_number_of_lines = "numberOfLines";
    public final static String style_grid_layout_line_spacing = "lineSpacing";
    public final static String style_grid_layout_column_spacing = "columnSpacing";
    public final static String style_grid_layout_columnCount = "columnCount";
    /**
     * "layout" is also the value of style_tab_layout.
     */
    public final static String style_grid_layout_type = "layout";
    public final static String style_grid_layout_list = "listLayout";
    public final static String style_grid_layout_grid = "gridLayout";
    public final static String style_grid_layout_dynamic = "dynamic";
    public final static String style_imageview_content_mode = "contentMode";

    public final static String style_imageview_fade_in_mode = "fadeInRemoteImage";
    public final static String style_swipe_refresh_layout_refresh_enabled = "refreshEnabled";
    public final static String style_grid_layout_templates = "templates";
    public final static String style_grid_template_areas = "areas";
    public final static String style_grid_template_columns = "columns";
    public final static String style_grid_template_rows = "rows";
    public final static String style_carousel_layout_page_indicator_position = "pageIndicatorPosition";
    public final static String style_carousel_layout_page_indicator_tint_color = "pageIndicatorTintColor";
    public final static String style_carousel_layout_page_indicator_current_tint_color = "currentPageIndicatorTintColor";
    public final static String style_carousel_layout_page_indicator_background = "pageIndicatorBackgroundColor";
    public final static String style_carousel_layout_full_screen = "fullscreen";
    public final static String style_carousel_layout_circular = "circular";
    public final static String style_inputview_keyboard_type = "keyboardType";
    public final static String style_inputview_return_key_type = "returnKeyType";
    public final static String style_inputview_maximum_number_of_lines = "maximumNumberOfLines";
    public final static String style_grid_pagination_disabled = "paginationDisabled";
    public final static String style_tint_color = "tintColor";
    public final static String style_media_thumbnail_view_key = "mediaThumbnailViewKey";
    /**
     * These four put static before final, unlike the lines above. Both modifier orders mean the
     * same in Java.
     */
    public static final String style_grid_vertical_scroll_indicator = "showsVerticalScrollIndicator";
    public static final String style_grid_horizontal_scroll_indicator = "showsHorizontalScrollIndicator";
    public static final String style_grid_over_scroll_glow = "overScrollGlow";
    public static final String style_grid_scroll_direction = "scrollDirection";
    public static final String style_media_closed_caption_disabled = "closedCaptioningDisabled";
    public final static String style_tab_bottom_tab_mode = "bottomTabs";
    public final static String style_tab_layout = "layout";

    public final static String presentation_mode = "presentationMode";

    /* Strings related to thumbnail properties. */
    public final static String style_thumbnail_selected_color = "selectedColor";

    public final static String style_imageview_min_height = "minHeight";
    public final static String style_imageview_zoomable = "zoomable";

    /* Strings related to marketing insights tag. */
    public final static String marketing_insight_express = "insightExpress";
    public final static String marketing_insight_express_tags = "tags";

    public final static String metrics_custom_variables = "variables";
    public final static String metrics_click = "click";
    public final static String metrics_impression = "impression";
    public final static String metrics = "metrics";
    public final static String metrics_bsp = "bsp";
    public final static String metrics_tracking_url = "trackingURL";
    /**
     * The three lifecycle values contain spaces and read as short phrases, unlike the camelCase
     * keys around them.
     */
    public final static String metrics_lifecycle_event_app_starts = "app starts";
    public final static String metrics_lifecycle_event_go_to_background = "app went to background";
    public final static String metrics_lifecycle_event_come_to_foreground = "app came to foreground";
    public final static String json_structure_version = "version";

    /* Strings related to Video View. */
    public final static String web_url = "url";
    /**
     * Case matters in these values. "brightCoveVideoID" and "youTubeVideoID" use inner capitals,
     * and a different casing is a different string.
     */
    public final static String brightcove_video_id = "brightCoveVideoID";
    public final static String brightcove_token = "brightCoveToken";
    public final static String video_url = "url";
    public final static String video_view_key = "videoViewKey";
    public final static String video_title = "title";
    public final static String video_description = "description";
    public final static String youtube_video_id = "youTubeVideoID";

    /* kaltura */
    public final static String kaltura_video_url = "url";
    /**
     * "contentId" here equals action_view_action_content_id.
     */
    public final static String media_is_live = "isLive";
    public final static String media_content_id = "contentId";
    public final static String auto_play = "autoPlay";
    public final static String the_platform_release_url = "releaseUrl";
    public final static String auto_advance = "autoAdvance";
    public final static String loop_playlist = "loopPlaylist";
    public final static String media_seek_time = "seekTime";
    // ooyala
    public final static String ooyala_player_domain = "ooyalaPlayerDomain";
    public final static String ooyala_PCode = "ooyalaPCode";
    public final static String ooyala_video_embed_code = "ooyalaEmbedCode";
    public final static String media_share_info = "share";

    /* Strings related to search view. */
    public final static String search_info = "searchInfo";
    /**
     * The search keys are camelCase like the rest, apart from the container key "searchInfo"
     * above.
     */
    public final static String search_result_count = "resultsCount";
    public final static String search_zero_result_message = "zeroResultsMessage";
    public final static String style_media_input_type = "mediaTypes";

    public final static String style_search_view_search_view_keys = "searchViewKeys";

    /* Strings related to submit view. */
    public final static String submit_info = "submitInfo";
    /**
     * The progress, success and fail texts are keys, not the texts themselves; the values here are
     * only the key names.
     */
    public final static String submit_progress_text = "progressText";
    public final static String submit_success_text = "successText";
    public final static String submit_fail_text = "failText";

    /* Strings related to constraint layout. */
    public final static String style_constraint_layout_constraints = "constraints";

    /* Strings related to text view. */
    public final static String textview_text = "text";
    /**
     * "text" and "html" are separate keys, so a text view can be given either one.
     */
    public final static String textview_html = "html";

    /* Strings related to InputView. */
    public final static String inputview_placeholder = "placeholder";

    /* Strings related to styling tab.*/
    public final static String style_tab_evenly_distributed_tabs = "evenlyDistributedTabs";
    public final static String style_tab_indicator_color = "tabIndicatorColor";
    public final static String style_tab_bar_color = "tabBarColor";

    /** AOD Screen class name. */
    public final static String aod_connection_banner = "AODConnectionBanner";
    public final static String aod_qr_fragment = "AODConfigUrlQRPickerFragment";
    public final static String aod_gigya_support_manager = "AODGigyaSupportManager";
    public final static String aod_google_cast_manager = "AODCastManager";

    // Google Cast Related String
    public final static String aod_google_cast_menu_action_key = "googleCast";

    public final static String share_type_phone = "phone";
    public final static String share_type_sms = "sms";

    /**
     * Exact String comparison treats "text/css" and "text/css; charset=utf-8" as different values,
     * so code matching one form does not match the other.
     */
    public final static String font_mime_type_ttf = "font/ttf";
    public final static String font_mime_type_css = "text/css";
    public final static String font_mime_type_css_new_version = "text/css; charset=utf-8";
    /**
     * A free-text sentence, unlike the MIME values above it.
     */
    public final static String web_font_download_description = "web font required by AOD project";


    /**
     * "indexedArray" and "index" are two separate keys that happen to share a prefix.
     */
    public final static String indexed_array = "indexedArray";
    public final static String index = "index";



    /* Strings related share bar Button. */
    public final static String share_sms_body = "sms.body";
    public final static String share_phone_number = "phone.num";
    public final static String share_email_to = "email.to";
    public final static String share_email_body = "email.body";
    public final static String share_types = "types";
    public final static String share_link_url = "link";
    public final static String share_body_text = "body";
    public final static String share_facebook_textBody = "facebook.body";
    /**
     * These two values are Android application package names rather than data keys.
     */
    public final static String share_pinterest_package_name = "com.pinterest";
    public final static String share_facebook_package_name = "com.facebook.katana";
    public final static String share_image_url = "image";




    /* Constants for Omniture video analytics. */
    public static final String omniture_media_name = "omniture_media_name";
    public static final String omniture_media_length = "omniture_media_length";
    public static final String omniture_media_offset = "omniture_media_offset";
    public static final String omniture_player_name = "omniture_player_name";
    public static final String omniture_player_id = "omniture_player_id";

    /** Constants for Launch Screen failure */
    public static final String splash_network_error_message = "Internet connection error";
}
