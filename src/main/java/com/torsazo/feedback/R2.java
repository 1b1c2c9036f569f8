package com.torsazo.feedback;

/**
 * The feedback screens' resource ids under the name R2 that their code uses; each is the id of the
 * same name in R.
 */
public final class R2 {
    public static final class dimen {
        public static final int feedback_item_decoration = R.dimen.feedback_item_decoration;
    }

    public static final class drawable {
        public static final int feedback_selected = R.drawable.feedback_selected;
        public static final int image_unselect = R.drawable.image_unselect;
    }

    public static final class id {
        public static final int image_list = R.id.image_list;
        public static final int image_picker_submit = R.id.image_picker_submit;
        public static final int image_preview = R.id.image_preview;
        public static final int mask = R.id.mask;
        public static final int select_indicator = R.id.select_indicator;
    }

    public static final class layout {
        public static final int feedback_image_grid_picker = R.layout.feedback_image_grid_picker;
        public static final int image_picker_camera_item = R.layout.image_picker_camera_item;
        public static final int image_picker_item = R.layout.image_picker_item;
    }

    public static final class string {
        public static final int image_picker = R.string.image_picker;
        public static final int image_picker_exceed = R.string.image_picker_exceed;
        public static final int no_camera_app_found = R.string.no_camera_app_found;
    }
}
