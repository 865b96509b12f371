/* Stand-in for Samsung's android.view.SemBlurInfo (window/view blur description, absent from
 * android-all): its Builder records the blur background colour it is given. */
package android.view;

public class SemBlurInfo {
    public static class Builder {
        public int backgroundColor;

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }
    }
}
