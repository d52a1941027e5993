/*
 * Maps drawable resource names to fixed integer identifiers, one public static final int per name,
 * with no methods, no state and no call order. Every value is a compile-time constant, so classes
 * that read one get the literal copied in and must be recompiled to see a changed number. All
 * values here are larger than every value in R$dimen, so no identifier is shared between the two
 * classes.
 */
package androidx.appcompat;

/**
 * The class is final and has no members besides the constants. The implicit public constructor
 * yields an object with no state, and nothing about the class changes at run time.
 */
public final class R$drawable {
   /**
    * From here to abc_vector_test, the values climb by one per field, from 2131230780 through
    * 2131230865. That makes 86 fields with no gaps, and the names ascend alongside the values.
    */
   public static final int abc_ab_share_pack_mtrl_alpha = 2131230780;
   public static final int abc_action_bar_item_background_material = 2131230781;
   public static final int abc_btn_borderless_material = 2131230782;
   public static final int abc_btn_check_material = 2131230783;
   /**
    * Names that differ only by a suffix, such as this one and abc_btn_check_material above, are
    * separate resources with separate identifiers, 2131230784 against 2131230783. Neither value
    * can be derived from the other by name.
    */
   public static final int abc_btn_check_material_anim = 2131230784;
   public static final int abc_btn_check_to_on_mtrl_000 = 2131230785;
   public static final int abc_btn_check_to_on_mtrl_015 = 2131230786;
   public static final int abc_btn_colored_material = 2131230787;
   public static final int abc_btn_default_mtrl_shape = 2131230788;
   public static final int abc_btn_radio_material = 2131230789;
   public static final int abc_btn_radio_material_anim = 2131230790;
   public static final int abc_btn_radio_to_on_mtrl_000 = 2131230791;
   public static final int abc_btn_radio_to_on_mtrl_015 = 2131230792;
   public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230793;
   public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230794;
   public static final int abc_cab_background_internal_bg = 2131230795;
   public static final int abc_cab_background_top_material = 2131230796;
   public static final int abc_cab_background_top_mtrl_alpha = 2131230797;
   public static final int abc_control_background_material = 2131230798;
   public static final int abc_dialog_material_background = 2131230799;
   public static final int abc_edit_text_material = 2131230800;
   public static final int abc_ic_ab_back_material = 2131230801;
   public static final int abc_ic_arrow_drop_right_black_24dp = 2131230802;
   public static final int abc_ic_clear_material = 2131230803;
   public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230804;
   public static final int abc_ic_go_search_api_material = 2131230805;
   public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230806;
   public static final int abc_ic_menu_cut_mtrl_alpha = 2131230807;
   public static final int abc_ic_menu_overflow_material = 2131230808;
   public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230809;
   public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230810;
   public static final int abc_ic_menu_share_mtrl_alpha = 2131230811;
   public static final int abc_ic_search_api_material = 2131230812;
   /**
    * The three sizes of this icon are three distinct constants with simply consecutive values,
    * 2131230813 to 2131230815, so the size is chosen by picking the field.
    */
   public static final int abc_ic_star_black_16dp = 2131230813;
   public static final int abc_ic_star_black_36dp = 2131230814;
   public static final int abc_ic_star_black_48dp = 2131230815;
   public static final int abc_ic_star_half_black_16dp = 2131230816;
   public static final int abc_ic_star_half_black_36dp = 2131230817;
   public static final int abc_ic_star_half_black_48dp = 2131230818;
   public static final int abc_ic_voice_search_api_material = 2131230819;
   public static final int abc_item_background_holo_dark = 2131230820;
   public static final int abc_item_background_holo_light = 2131230821;
   public static final int abc_list_divider_material = 2131230822;
   public static final int abc_list_divider_mtrl_alpha = 2131230823;
   public static final int abc_list_focused_holo = 2131230824;
   public static final int abc_list_longpressed_holo = 2131230825;
   public static final int abc_list_pressed_holo_dark = 2131230826;
   public static final int abc_list_pressed_holo_light = 2131230827;
   public static final int abc_list_selector_background_transition_holo_dark = 2131230828;
   public static final int abc_list_selector_background_transition_holo_light = 2131230829;
   public static final int abc_list_selector_disabled_holo_dark = 2131230830;
   public static final int abc_list_selector_disabled_holo_light = 2131230831;
   public static final int abc_list_selector_holo_dark = 2131230832;
   public static final int abc_list_selector_holo_light = 2131230833;
   public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230834;
   public static final int abc_popup_background_mtrl_mult = 2131230835;
   public static final int abc_ratingbar_indicator_material = 2131230836;
   public static final int abc_ratingbar_material = 2131230837;
   public static final int abc_ratingbar_small_material = 2131230838;
   public static final int abc_scrubber_control_off_mtrl_alpha = 2131230839;
   public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230840;
   public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230841;
   public static final int abc_scrubber_primary_mtrl_alpha = 2131230842;
   public static final int abc_scrubber_track_mtrl_alpha = 2131230843;
   public static final int abc_seekbar_thumb_material = 2131230844;
   public static final int abc_seekbar_tick_mark_material = 2131230845;
   public static final int abc_seekbar_track_material = 2131230846;
   public static final int abc_spinner_mtrl_am_alpha = 2131230847;
   public static final int abc_spinner_textfield_background_material = 2131230848;
   public static final int abc_switch_thumb_material = 2131230849;
   public static final int abc_switch_track_mtrl_alpha = 2131230850;
   public static final int abc_tab_indicator_material = 2131230851;
   public static final int abc_tab_indicator_mtrl_alpha = 2131230852;
   public static final int abc_text_cursor_material = 2131230853;
   public static final int abc_text_select_handle_left_mtrl_dark = 2131230854;
   public static final int abc_text_select_handle_left_mtrl_light = 2131230855;
   public static final int abc_text_select_handle_middle_mtrl_dark = 2131230856;
   public static final int abc_text_select_handle_middle_mtrl_light = 2131230857;
   public static final int abc_text_select_handle_right_mtrl_dark = 2131230858;
   public static final int abc_text_select_handle_right_mtrl_light = 2131230859;
   public static final int abc_textfield_activated_mtrl_alpha = 2131230860;
   public static final int abc_textfield_default_mtrl_alpha = 2131230861;
   public static final int abc_textfield_search_activated_mtrl_alpha = 2131230862;
   public static final int abc_textfield_search_default_mtrl_alpha = 2131230863;
   public static final int abc_textfield_search_material = 2131230864;
   public static final int abc_vector_test = 2131230865;
   /**
    * A gap of 21 values comes before this block. abc_vector_test holds 2131230865 and this field
    * holds 2131230887, leaving 2131230866 through 2131230886 without a field here. The eight btn_
    * values then run consecutively to 2131230894.
    */
   public static final int btn_checkbox_checked_mtrl = 2131230887;
   public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230888;
   public static final int btn_checkbox_unchecked_mtrl = 2131230889;
   public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230890;
   public static final int btn_radio_off_mtrl = 2131230891;
   public static final int btn_radio_off_to_on_mtrl_animation = 2131230892;
   public static final int btn_radio_on_mtrl = 2131230893;
   public static final int btn_radio_on_to_off_mtrl_animation = 2131230894;
   /**
    * The notification_ block starts at 2131231045, a jump of 151 from 2131230894. It stays
    * consecutive through notification_tile_bg at 2131231055.
    */
   public static final int notification_action_background = 2131231045;
   public static final int notification_bg = 2131231046;
   public static final int notification_bg_low = 2131231047;
   public static final int notification_bg_low_normal = 2131231048;
   public static final int notification_bg_low_pressed = 2131231049;
   public static final int notification_bg_normal = 2131231050;
   public static final int notification_bg_normal_pressed = 2131231051;
   public static final int notification_icon_background = 2131231052;
   public static final int notification_template_icon_bg = 2131231053;
   public static final int notification_template_icon_low_bg = 2131231054;
   public static final int notification_tile_bg = 2131231055;
   /**
    * A single value is skipped here. notification_tile_bg is 2131231055 and this field is
    * 2131231057, so 2131231056 has no field in this class, and adding one to the previous constant
    * does not reach this one.
    */
   public static final int notify_panel_notification_icon_bg = 2131231057;
   /**
    * The last two values, 2131231108 and 2131231109, are the highest in the class. All drawable
    * values here are distinct and strictly increasing down the listing, which a lookup table or
    * switch over this class's constants can rely on.
    */
   public static final int tooltip_frame_dark = 2131231108;
   public static final int tooltip_frame_light = 2131231109;
}
