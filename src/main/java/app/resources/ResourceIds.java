/*
 * Holds integer constants grouped by nested class for attributes, drawables, layouts, strings,
 * styleable attribute sets and views, so other code can refer to them by name. The attribute
 * constants and the styleable arrays are linked: each styleable array lists attribute values, and
 * each index constant gives the position of one attribute within its array. Nothing here holds
 * changing state or needs calls in any order.
 */
package app.resources;

public final class ResourceIds {
    /**
     * Each value here also appears in one of the styleable arrays below, so changing one means
     * changing the matching array element too.
     */
    public static final class AttrIds {
        public static final int arcWidth = 2130903753;
        public static final int circleColor = 2130903767;
        public static final int closeShapeType = 2130903772;
        public static final int dotAngle = 2130903778;
        public static final int dotSize = 2130903779;
        public static final int durationTime = 2130903780;
        public static final int inRangeColor = 2130904167;
        public static final int loadingColor = 2130904176;
        public static final int normalColor = 2130904177;
        public static final int progressBgColor = 2130904178;
        public static final int progressColor = 2130904179;
        public static final int progressText = 2130904180;
        public static final int progressTextColor = 2130904181;
        public static final int progressTextSize = 2130904182;
        public static final int progressWidth = 2130904183;
        public static final int radius = 2130904184;
        public static final int zoomSize = 2130904187;
    }

    public static final class DrawableIds {
        public static final int add_normal = 2131165798;
        public static final int add_selected = 2131165799;
        public static final int icon_delete_normal = 2131165966;
        public static final int icon_delete_selected = 2131165967;
    }

    public static final class LayoutIds {
        public static final int default_add_layout = 2131493080;
        public static final int default_close_layout = 2131493081;
    }

    public static final class StringIds {
        public static final int add_floating_window = 2131820959;
        public static final int app_name = 2131820579;
        public static final int delete_floating_window = 2131821044;
    }

    /**
     * Index constants count from zero within each group and must match positions in the arrays at
     * the end of this class; reordering an array without renumbering its indices makes a lookup
     * return a different attribute.
     */
    public static final class StyleableIds {
        public static final int CircleLoadingView_arcWidth = 0;
        public static final int CircleLoadingView_dotAngle = 1;
        public static final int CircleLoadingView_dotSize = 2;
        public static final int CircleLoadingView_durationTime = 3;
        public static final int CircleLoadingView_loadingColor = 4;
        public static final int DefaultCloseView_closeShapeType = 0;
        public static final int DefaultCloseView_inRangeColor = 1;
        public static final int DefaultCloseView_normalColor = 2;
        public static final int DefaultCloseView_zoomSize = 3;
        /**
         * For example, TasksCompletedView_progressText is 3, and TasksCompletedView[3] holds the
         * same value as AttrIds.progressText.
         */
        public static final int TasksCompletedView_circleColor = 0;
        public static final int TasksCompletedView_progressBgColor = 1;
        public static final int TasksCompletedView_progressColor = 2;
        public static final int TasksCompletedView_progressText = 3;
        public static final int TasksCompletedView_progressTextColor = 4;
        public static final int TasksCompletedView_progressTextSize = 5;
        public static final int TasksCompletedView_progressWidth = 6;
        public static final int TasksCompletedView_radius = 7;
        /**
         * Elements are in ascending numeric order, and the element at each index equals the
         * AttrIds constant named after the underscore in the matching index constant.
         */
        public static final int[] CircleLoadingView = {2130903753, 2130903778, 2130903779, 2130903780, 2130904176};
        /**
         * Four attributes, so valid indices run from 0 to 3.
         */
        public static final int[] DefaultCloseView = {2130903772, 2130904167, 2130904177, 2130904187};
        /**
         * Eight attributes, so valid indices run from 0 to 7.
         */
        public static final int[] TasksCompletedView = {2130903767, 2130904178, 2130904179, 2130904180, 2130904181, 2130904182, 2130904183, 2130904184};
    }

    public static final class ViewIds {
        public static final int circle = 2131297221;
        public static final int iv_add = 2131297316;
        public static final int iv_delete = 2131297324;
        public static final int oval = 2131297354;
        public static final int rect = 2131297363;
        public static final int tv_add = 2131297401;
        public static final int tv_delete = 2131297410;
    }
}
