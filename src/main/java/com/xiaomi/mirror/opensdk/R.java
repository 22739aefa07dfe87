package com.xiaomi.mirror.opensdk;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int thumbnailBorderColor = 2130969916;
        public static final int thumbnailBorderLevel = 2130969917;
        public static final int thumbnailBorderRoundOval = 2130969918;
        public static final int thumbnailBorderWidth = 2130969919;
        public static final int thumbnailCountInColor = 2130969920;
        public static final int thumbnailCountOutColor = 2130969921;
        public static final int thumbnailHeight = 2130969922;
        public static final int thumbnailMaskColor = 2130969923;
        public static final int thumbnailMaxWidth = 2130969924;
        public static final int thumbnailMinWidth = 2130969925;
        public static final int thumbnailShadowLayerColor = 2130969926;
        public static final int thumbnailShadowLayerRadius = 2130969927;
        public static final int thumbnailShadowLayerX = 2130969928;
        public static final int thumbnailShadowLayerY = 2130969929;

        private attr() {
        }
    }

    public static final class color {
        public static final int dropdown_popup_backgroud_color = 2131099796;
        public static final int list_item_bg_color = 2131099805;
        public static final int list_item_bg_color_pressed = 2131099806;
        public static final int list_item_text_color = 2131099807;
        public static final int thumbnail_border_color = 2131101200;
        public static final int thumbnail_count_color = 2131101201;

        private color() {
        }
    }

    public static final class drawable {
        public static final int immersion_window_bg = 2131231043;
        public static final int list_item_bg_light = 2131231044;
        public static final int list_item_bg_normal = 2131231045;
        public static final int list_item_bg_pressed = 2131231047;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int menu_background_radius = 2131165376;
        public static final int menu_elevation = 2131165377;
        public static final int menu_icon_margin_end = 2131165378;
        public static final int menu_item_height_double = 2131165379;
        public static final int menu_item_height_multi = 2131165380;
        public static final int menu_item_height_one = 2131165381;
        public static final int menu_item_padding_left = 2131165382;
        public static final int menu_item_padding_right = 2131165383;
        public static final int menu_item_width = 2131165384;
        public static final int menu_text_size = 2131165385;
        public static final int text_max_size = 2131166286;
        public static final int thumbnail_border_round_oval = 2131166290;
        public static final int thumbnail_border_width = 2131166291;
        public static final int thumbnail_height = 2131166292;
        public static final int thumbnail_max_width = 2131166293;
        public static final int thumbnail_min_width = 2131166294;
        public static final int thumbnail_shadow_layer_radius = 2131166295;
        public static final int thumbnail_shadow_layer_x = 2131166296;
        public static final int thumbnail_shadow_layer_y = 2131166297;

        private dimen() {
        }
    }

    public static final class id {
        public static final int icon = 2131362118;
        public static final int tag_mirror_menu_query_listener = 2131362449;
        public static final int text = 2131362463;

        private id() {
        }
    }

    public static final class layout {
        public static final int immersion_popup_menu_item = 2131558452;

        private layout() {
        }
    }

    public static final class string {
        public static final int menu_new_display_open = 2131755399;
        public static final int menu_pc_open = 2131755400;

        private string() {
        }
    }

    public static final class style {
        public static final int MiuiDragShadowStyle = 2131820781;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] MiuiDragShadow = {2130969916, 2130969917, 2130969918, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923, 2130969924, 2130969925, 2130969926, 2130969927, 2130969928, 2130969929};
        public static final int MiuiDragShadow_thumbnailBorderColor = 0;
        public static final int MiuiDragShadow_thumbnailBorderLevel = 1;
        public static final int MiuiDragShadow_thumbnailBorderRoundOval = 2;
        public static final int MiuiDragShadow_thumbnailBorderWidth = 3;
        public static final int MiuiDragShadow_thumbnailCountInColor = 4;
        public static final int MiuiDragShadow_thumbnailCountOutColor = 5;
        public static final int MiuiDragShadow_thumbnailHeight = 6;
        public static final int MiuiDragShadow_thumbnailMaskColor = 7;
        public static final int MiuiDragShadow_thumbnailMaxWidth = 8;
        public static final int MiuiDragShadow_thumbnailMinWidth = 9;
        public static final int MiuiDragShadow_thumbnailShadowLayerColor = 10;
        public static final int MiuiDragShadow_thumbnailShadowLayerRadius = 11;
        public static final int MiuiDragShadow_thumbnailShadowLayerX = 12;
        public static final int MiuiDragShadow_thumbnailShadowLayerY = 13;

        private styleable() {
        }
    }
}
