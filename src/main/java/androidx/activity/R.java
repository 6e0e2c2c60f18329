package androidx.activity;

public final class R {

    public static final class id {
        public static int report_drawn = 0x7f07004b;
        public static int view_tree_on_back_pressed_dispatcher_owner = 0x7f070066;

        private id() {
        }
    }

    private R() {
    }
}
