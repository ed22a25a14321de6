package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int coordinatorLayoutStyle = 2130903143;
        public static int keylines = 2130903203;
        public static int layout_anchor = 2130903207;
        public static int layout_anchorGravity = 2130903208;
        public static int layout_behavior = 2130903209;
        public static int layout_dodgeInsetEdges = 2130903210;
        public static int layout_insetEdge = 2130903211;
        public static int layout_keyline = 2130903212;
        public static int statusBarBackground = 2130903282;
    }

    public static final class id {
        private id() {}
        public static int bottom = 2131230788;
        public static int end = 2131230815;
        public static int left = 2131230834;
        public static int none = 2131230844;
        public static int right = 2131230861;
        public static int start = 2131230891;
        public static int top = 2131230919;
    }

    public static final class style {
        private style() {}
        public static int Widget_Support_CoordinatorLayout = 2131689835;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] CoordinatorLayout = { 2130903203, 2130903282 };
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout_Layout = {
            16842931,
            2130903207,
            2130903208,
            2130903209,
            2130903210,
            2130903211,
            2130903212
        };
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
    }
}
